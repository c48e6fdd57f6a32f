// Stand-in for SWFUpload's fileprogress script (no registry serves it): one row per file in the progress target, with its name, bar, status and cancel button.
function FileProgress(file, targetID) {
	this.fileProgressID = file.id;
	this.wrapper = document.getElementById(this.fileProgressID);
	if (this.wrapper == null) {
		this.wrapper = document.createElement('div');
		this.wrapper.className = 'progressWrapper';
		this.wrapper.id = this.fileProgressID;
		this.wrapper.innerHTML = '<div class="progressContainer"><a class="progressCancel" href="#"></a>'
			+ '<div class="progressName"></div><div class="progressBarStatus">&nbsp;</div><div class="progressBarInProgress"></div></div>';
		this.wrapper.querySelector('.progressName').appendChild(document.createTextNode(file.name));
		document.getElementById(targetID).appendChild(this.wrapper);
	}
	this.container = this.wrapper.firstChild;
	this.bar = this.wrapper.querySelector('.progressBarInProgress');
}
FileProgress.prototype.setProgress = function(percentage) {
	this.container.className = 'progressContainer green';
	this.bar.style.width = percentage + '%';
};
FileProgress.prototype.setComplete = function() {
	this.container.className = 'progressContainer blue';
	this.bar.style.width = '100%';
};
FileProgress.prototype.setError = function() {
	this.container.className = 'progressContainer red';
	this.bar.style.width = '';
};
FileProgress.prototype.setCancelled = function() {
	this.container.className = 'progressContainer';
	this.bar.style.width = '';
};
FileProgress.prototype.setStatus = function(status) {
	this.wrapper.querySelector('.progressBarStatus').textContent = status;
};
FileProgress.prototype.toggleCancel = function(show, swfu) {
	var cancel = this.wrapper.querySelector('.progressCancel'), id = this.fileProgressID;
	cancel.style.visibility = show ? 'visible' : 'hidden';
	cancel.onclick = function() { if (swfu) swfu.cancelUpload(id); return false; };
};
