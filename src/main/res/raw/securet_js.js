// The live-stream pages' own script: remote actions, the remote-control form and logout (the
// battery and Wi-Fi readings are common_js.js's).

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
