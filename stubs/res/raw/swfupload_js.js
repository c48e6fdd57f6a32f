// Stand-in for SWFUpload (no registry serves it): the same calls and handlers, done with a file input and XMLHttpRequest instead of Flash.
var SWFUpload = function(settings) {
	var self = this;
	this.settings = settings;
	this.customSettings = settings.custom_settings || {};
	this.queue = [];
	this.files = {};
	this.count = 0;
	this.current = null;
	this.input = document.createElement('input');
	this.input.type = 'file';
	this.input.multiple = true;
	this.input.style.display = 'none';
	this.input.onchange = function() {
		var chosen = self.input.files;
		for (var i = 0; i < chosen.length; i++) {
			var file = {id: 'SWFUpload_' + self.count, index: self.count++, name: chosen[i].name, size: chosen[i].size,
				data: chosen[i], filestatus: SWFUpload.FILE_STATUS.QUEUED};
			self.files[file.id] = file;
			self.queue.push(file);
			self.callHandler('file_queued_handler', [file]);
		}
		self.callHandler('file_dialog_complete_handler', [chosen.length, chosen.length, self.queue.length]);
		self.input.value = '';
	};
	var holder = document.getElementById(settings.button_placeholder_id);
	(holder || document.body).appendChild(this.input);
	this.callHandler('swfupload_loaded_handler', []);
};
SWFUpload.FILE_STATUS = {QUEUED: -1, IN_PROGRESS: -2, ERROR: -3, COMPLETE: -4, CANCELLED: -5};
SWFUpload.UPLOAD_ERROR = {HTTP_ERROR: -200, IO_ERROR: -220, FILE_CANCELLED: -280};
SWFUpload.prototype.callHandler = function(name, args) {
	if (typeof this.settings[name] == 'function')
		this.settings[name].apply(this, args);
};
SWFUpload.prototype.selectFiles = function() { this.input.click(); };
SWFUpload.prototype.setUploadURL = function(url) { this.settings.upload_url = url; };
SWFUpload.prototype.getStats = function() { return {files_queued: this.queue.length, in_progress: this.current == null ? 0 : 1}; };
SWFUpload.prototype.cancelUpload = function(id) {
	var file = this.files[id];
	if (file == null || file.filestatus == SWFUpload.FILE_STATUS.COMPLETE)
		return;
	file.filestatus = SWFUpload.FILE_STATUS.CANCELLED;
	if (this.current == file) {
		this.xhr.abort();
		return;
	}
	this.queue.splice(this.queue.indexOf(file), 1);
	this.callHandler('upload_error_handler', [file, SWFUpload.UPLOAD_ERROR.FILE_CANCELLED, 'Cancelled']);
	this.callHandler('upload_complete_handler', [file]);
};
// sends the next queued file to upload_url with post_params, as a multipart form
SWFUpload.prototype.startUpload = function() {
	if (this.current != null || this.queue.length == 0)
		return;
	var self = this, file = this.queue.shift(), form = new FormData(), params = this.settings.post_params || {};
	this.current = file;
	file.filestatus = SWFUpload.FILE_STATUS.IN_PROGRESS;
	this.callHandler('upload_start_handler', [file]);
	for (var name in params)
		form.append(name, params[name]);
	form.append(this.settings.file_post_name || 'Filedata', file.data, file.name);
	var xhr = this.xhr = new XMLHttpRequest();
	xhr.upload.onprogress = function(e) { self.callHandler('upload_progress_handler', [file, e.loaded, e.total]); };
	xhr.onloadend = function() {
		self.current = null;
		if (file.filestatus == SWFUpload.FILE_STATUS.CANCELLED) {
			self.callHandler('upload_error_handler', [file, SWFUpload.UPLOAD_ERROR.FILE_CANCELLED, 'Cancelled']);
		} else if (xhr.status >= 200 && xhr.status < 400) {
			file.filestatus = SWFUpload.FILE_STATUS.COMPLETE;
			self.callHandler('upload_success_handler', [file, xhr.responseText, true]);
		} else {
			file.filestatus = SWFUpload.FILE_STATUS.ERROR;
			self.callHandler('upload_error_handler', [file, xhr.status == 0 ? SWFUpload.UPLOAD_ERROR.IO_ERROR : SWFUpload.UPLOAD_ERROR.HTTP_ERROR, '' + xhr.status]);
		}
		self.callHandler('upload_complete_handler', [file]);
	};
	xhr.open('POST', this.settings.upload_url, true);
	xhr.send(form);
};
