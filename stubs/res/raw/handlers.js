// Stand-in for SWFUpload's handlers script (no registry serves it): shows each file's progress and reloads the listing once the queue is uploaded.
function fileQueued(file) {
	var progress = new FileProgress(file, this.customSettings.progressTarget);
	progress.setStatus('Pending...');
	progress.toggleCancel(true, this);
}
function fileDialogComplete(selected, queued, inQueue) {
}
function uploadStart(file) {
	var progress = new FileProgress(file, this.customSettings.progressTarget);
	progress.setStatus('Uploading...');
	progress.toggleCancel(true, this);
	return true;
}
function uploadProgress(file, bytesLoaded, bytesTotal) {
	var progress = new FileProgress(file, this.customSettings.progressTarget);
	progress.setProgress(Math.ceil((bytesLoaded / bytesTotal) * 100));
	progress.setStatus('Uploading...');
}
function uploadSuccess(file, serverData) {
	var progress = new FileProgress(file, this.customSettings.progressTarget);
	progress.setComplete();
	progress.setStatus('Complete.');
	progress.toggleCancel(false);
}
function uploadError(file, errorCode, message) {
	var progress = new FileProgress(file, this.customSettings.progressTarget);
	if (errorCode == SWFUpload.UPLOAD_ERROR.FILE_CANCELLED) {
		progress.setCancelled();
		progress.setStatus('Cancelled');
	} else {
		progress.setError();
		progress.setStatus('Upload Error: ' + message);
	}
	progress.toggleCancel(false);
}
function uploadComplete(file) {
}
function queueComplete(numFilesUploaded) {
	if (numFilesUploaded > 0)
		window.location.reload();
}
