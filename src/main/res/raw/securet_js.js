// The live-stream pages' own script: remote actions, the remote-control form, logout, and the
// battery and Wi-Fi readings in the page header.

// Sends a remote action (torch, dim, lullaby, motion, switch off) without leaving the page.
function sendSimpleRequest(url) {
	var req = new XMLHttpRequest();
	req.open("GET", url + (url.indexOf("?") == -1 ? "?" : "&") + "t=" + new Date().getTime(), true);
	req.send(null);
}

// Logs out: forgets the session cookie and goes back to the login page.
function deleteCookie(name) {
	document.cookie = "id=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/";
	window.location.href = "/";
}

// Points the remote-control form at the message processMessage reads: prefix + "PHOTO",
// or prefix + "VIDEO <seconds>".
function setRemoteControlMessage(prefix, message) {
	var form = document.remoteControl;
	var action = form.getAttribute("action") || "/";
	if (action.indexOf("?") != -1)
		action = action.substring(0, action.indexOf("?"));
	form.action = action + "?" + encodeURIComponent(prefix + message);
}

function setRemoteControl(prefix) {
	var form = document.remoteControl;
	var what = form.photoOrVideo.value;
	setRemoteControlMessage(prefix, what == "VIDEO" ? what + " " + form.recLength.value : what);
}

function setRemoteControlJustPhoto(prefix) {
	setRemoteControlMessage(prefix, "PHOTO");
}

// The recording length applies to videos only.
function disableRecLength() {
	var form = document.remoteControl;
	form.recLength.disabled = form.photoOrVideo.value != "VIDEO";
}

// Fills the element with the text of the tag in the server's XML reply.
function fillFromXML(url, tag, id, suffix) {
	var req = new XMLHttpRequest();
	req.onreadystatechange = function() {
		if (req.readyState == 4 && req.status == 200 && req.responseXML) {
			var el = document.getElementById(id);
			var node = req.responseXML.getElementsByTagName(tag)[0];
			if (el && node && node.firstChild)
				el.innerHTML = node.firstChild.nodeValue + suffix;
		}
	};
	req.open("GET", url + "?t=" + new Date().getTime(), true);
	req.send(null);
}

function refreshReadings() {
	if (document.getElementById("doob_batt_remaining"))
		fillFromXML("/x99_fentetor_batt_remaining.xml", "BATTREMAINING", "doob_batt_remaining", "%");
	if (document.getElementById("doob_wifi_strength"))
		fillFromXML("/x99_fentetor_wifi_signal_strength.xml", "WIFISIGNALSTRENTH", "doob_wifi_strength", "%");
}

if (window.addEventListener)
	window.addEventListener("load", function() { refreshReadings(); setInterval(refreshReadings, 10000); }, false);
