{"title":"%E5%89%AF%E6%9C%AC%E5%9C%BA%E6%99%AF%E6%88%AA%E5%9B%BE","img":["pic/a3.png","pic/n1.png","pic/a1.png"]}
