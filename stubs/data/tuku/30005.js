{"title":"%E8%8A%82%E6%97%A5%E6%B4%BB%E5%8A%A8%E5%A3%81%E7%BA%B8","img":["pic/a1.png","pic/a2.png","pic/a3.png"]}
