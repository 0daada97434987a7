{"title":"%E8%A7%92%E8%89%B2%E7%AB%8B%E7%BB%98%E6%AC%A3%E8%B5%8F","img":["pic/a2.png","pic/a3.png","pic/n1.png"]}
