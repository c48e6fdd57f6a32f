// The web server's own script: the functions its pages call, against the server's query codes.

// the ';'-separated names of the checked files of the multiSelect form
function getCheckedFileNames() {
	var names = [];
	var boxes = document.multiSelect ? document.multiSelect.getElementsByTagName('input') : [];
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].type == 'checkbox' && boxes[i].className == 'chkbox' && boxes[i].checked)
			names.push(boxes[i].name);
	}
	return names.join(';');
}

// the page's own address, or the form's, without its query
function withoutQuery(url) {
	var q = url.indexOf('?');
	return q == -1 ? url : url.substring(0, q);
}

// the next document.multiSelect.submit() does nothing (the user cancelled)
function holdSubmit(form) {
	form.submit = function() { delete form.submit; };
}

// checks or clears every file box as the selectAll box is
function setCheckAll() {
	var form = document.multiSelect;
	var all = form.selectAll.checked;
	var boxes = form.getElementsByTagName('input');
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].className == 'chkbox')
			boxes[i].checked = all;
	}
}

// the checked files go to url?key=value (a multi-select code) when the form is submitted
function setMultiSelect(url, key, value) {
	var form = document.multiSelect;
	form.fileNames.value = getCheckedFileNames();
	form.action = withoutQuery(url) + '?' + key + '=' + value;
	return true;
}

function setMultiSelectConfirm(message, url, key, value) {
	if (!confirm(message)) {
		holdSubmit(document.multiSelect);
		return false;
	}
	return setMultiSelect(url, key, value);
}

// asks for a value (the copy's target directory) and sends it as name
function setMultiSelectPromptQuery(message, defaultValue, url, key, value, name) {
	var answer = prompt(message, defaultValue);
	if (answer == null || answer == '') {
		holdSubmit(document.multiSelect);
		return false;
	}
	return setMultiSelect(url, key, value + '&' + name + '=' + encodeURIComponent(answer));
}

// goes to url; with stay, the action is sent and the current page reloads
function goToAction(url, stay) {
	if (stay) {
		var request = new XMLHttpRequest();
		request.onreadystatechange = function() {
			if (request.readyState == 4)
				window.location.reload();
		};
		request.open('GET', url, true);
		request.send(null);
	} else {
		window.location.href = url;
	}
}

function confirmAction(message, url, stay) {
	if (confirm(message))
		goToAction(url, stay);
}

function alertAction(message, url) {
	alert(message);
	goToAction(url, false);
}

// asks for a value (a new name or directory) and sends it as name with url's action
function promptQuery(message, defaultValue, url, name, stay) {
	try {
		defaultValue = decodeURIComponent(defaultValue);
	} catch (e) {
	}
	var answer = prompt(message, defaultValue);
	if (answer == null || answer == '')
		return;
	goToAction(url + (url.indexOf('?') == -1 ? '?' : '&') + name + '=' + encodeURIComponent(answer), stay);
}

// the search form is sent only with something to search for
function setSearchFiles() {
	var search = document.searchFiles.search;
	search.value = search.value.replace(/^\s+|\s+$/g, '');
	return search.value != '';
}

// the upload form's action: value (the overwrite code and the page's query) when overwrite is
// checked, else the page's query alone
function overwriteQuery(checked, key, value) {
	var amp = value.indexOf('&');
	return key + '=' + (checked ? value : (amp == -1 ? '' : value.substring(amp)));
}

function setOverwrite(key, value) {
	var form = document.uploadFile;
	form.action = withoutQuery(form.action) + '?' + overwriteQuery(form.overwrite.checked, key, value);
}

// the multi-select upload panel: uploads the queued files with the overwrite choice
function setOverwriteStartUpload(key, value) {
	var form = document.uploadFile;
	swfu.setUploadURL(withoutQuery(form.action) + '?' + overwriteQuery(form.overwriteSWF.checked, key, value));
	swfu.startUpload();
}

// reads the text of the first tag of an XML reply
function requestXMLValue(url, tag, callback) {
	var request = new XMLHttpRequest();
	request.onreadystatechange = function() {
		if (request.readyState == 4 && request.status == 200 && request.responseXML != null) {
			var nodes = request.responseXML.getElementsByTagName(tag);
			if (nodes.length > 0 && nodes[0].firstChild != null)
				callback(nodes[0].firstChild.nodeValue);
		}
	};
	request.open('GET', url + (url.indexOf('?') == -1 ? '?' : '&') + 't=' + new Date().getTime(), true);
	request.send(null);
}

// shows a percentage on a progress image (class progress)
function setProgressImage(id, percentage) {
	var image = document.getElementById(id);
	var value = parseInt(percentage, 10);
	if (image == null || isNaN(value))
		return;
	value = Math.max(0, Math.min(100, value));
	image.style.backgroundPosition = (0 - Math.round(1.23 * (100 - value))) + 'px 0px';
	image.title = value + '%';
}

var progressTimer = null;

// polls the upload progress while the upload form is being sent
function pollingProgressStart(url) {
	var image = document.getElementById('doob_prog');
	if (image != null)
		image.style.visibility = 'visible';
	if (progressTimer != null)
		clearInterval(progressTimer);
	progressTimer = setInterval(function() {
		requestXMLValue(url, 'PROGRESS', function(value) {
			setProgressImage('doob_prog', value);
		});
	}, 500);
}

function sendDirectorySizeRequest(url) {
	requestXMLValue(url, 'SIZE', function(value) {
		alert(value);
	});
}

function sendRescanMediaRequest(url) {
	requestXMLValue(url, 'STATUS', function(value) {
		alert(value);
	});
}

// fills the battery and Wi-Fi rows of a page that has them
function refreshStats() {
	if (document.getElementById('doob_batt_remaining') != null) {
		requestXMLValue('x99_fentetor_batt_remaining.xml', 'BATTREMAINING', function(value) {
			document.getElementById('doob_batt_remaining').innerHTML = value + '%';
			setProgressImage('doob_batt', value);
		});
	}
	if (document.getElementById('doob_wifi_strength') != null) {
		requestXMLValue('x99_fentetor_wifi_signal_strength.xml', 'WIFISIGNALSTRENTH', function(value) {
			document.getElementById('doob_wifi_strength').innerHTML = value + '%';
			setProgressImage('doob_wifi', value);
		});
	}
}

window.addEventListener('load', function() {
	refreshStats();
	setInterval(refreshStats, 60000);
});
