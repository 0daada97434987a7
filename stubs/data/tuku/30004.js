{"title":"%E5%85%AC%E4%BC%9A%E6%88%98%E7%8E%B0%E5%9C%BA","img":["pic/n1.png","pic/a1.png","pic/a2.png"]}
