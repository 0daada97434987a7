{"title":"%E7%B2%BE%E7%BE%8E%E5%8E%9F%E7%94%BB%E7%AC%AC%E4%B8%80%E6%9C%9F","img":["pic/a1.png","pic/a2.png","pic/a3.png"]}
