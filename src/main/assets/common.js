var hiddenSrc = 'data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==';

function getAid(url) {
	var name = url.split('/');
	name = name[name.length - 1];
	if (name.indexOf('-') >= 0) {
		name = name.substring(name.indexOf('-') + 1);
	}
	if (name.indexOf(',') >= 0) {
		name = name.substring(name.indexOf(',') + 1);
	}
	return /(?=([0-9]{3,}))\1.[^0-9]{2}/.test(name) ? name.substring(0, name.length - 6) : '1';
}

function judgeFunction(isWifi, url) {
	var aid = getAid(url);
	var imgs = document.getElementsByTagName('img');
	for (var i = 0; i < imgs.length; i++) {
		var img = imgs[i];
		if (img.judged) {
			continue;
		}
		img.judged = true;
		if (isWifi == 'false') {
			img.setAttribute('data-src', img.src);
			img.src = hiddenSrc;
			img.className += ' hide-img';
		}
		img.onclick = function() {
			var src = this.getAttribute('data-src');
			if (src) {
				this.removeAttribute('data-src');
				this.className = this.className.replace(' hide-img', '');
				this.src = src;
			} else {
				window.location.href = 'picapp://' + aid + '&' + encodeURIComponent(this.src);
			}
			return false;
		};
	}
}

function deleteTopMark() {
	var marks = document.querySelectorAll('.top-back');
	for (var i = 0; i < marks.length; i++) {
		marks[i].parentNode.removeChild(marks[i]);
	}
}
