// Stand-in for the SWFUpload queue plugin (no registry serves it): after each upload the next queued file starts; queue_complete_handler gets the count at the end.
(function() {
	var callHandler = SWFUpload.prototype.callHandler;
	SWFUpload.prototype.callHandler = function(name, args) {
		callHandler.call(this, name, args);
		if (name == 'upload_success_handler')
			this.queueUploaded = (this.queueUploaded || 0) + 1;
		if (name == 'upload_complete_handler') {
			if (this.queue.length > 0) {
				this.startUpload();
			} else {
				callHandler.call(this, 'queue_complete_handler', [this.queueUploaded || 0]);
				this.queueUploaded = 0;
			}
		}
	};
})();
