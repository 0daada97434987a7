{"title":"%E7%8E%A9%E5%AE%B6%E5%90%8C%E4%BA%BA%E4%BD%9C%E5%93%81","img":["pic/a2.png","pic/a3.png","pic/n1.png"]}
