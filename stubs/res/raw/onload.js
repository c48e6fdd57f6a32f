// Stand-in for the SWFUpload set-up script (no registry serves it): the listing's multi-select upload panel, posting each file as "file" with 301=false (no redirect).
var swfu;
SWFUpload.onload(function() {
	if (document.getElementById('divSWFUploadUI') == null)
		return;
	swfu = new SWFUpload({
		flash_url: '/x99_fentetor_res/x99_fentetor_swfupload.swf',
		upload_url: document.uploadFile.action,
		file_post_name: 'file',
		post_params: {'301': 'false'},
		button_placeholder_id: 'spanButtonPlaceHolder',
		custom_settings: {progressTarget: 'fsUploadProgress'},
		file_queued_handler: fileQueued,
		file_dialog_complete_handler: fileDialogComplete,
		upload_start_handler: uploadStart,
		upload_progress_handler: uploadProgress,
		upload_error_handler: uploadError,
		upload_success_handler: uploadSuccess,
		upload_complete_handler: uploadComplete,
		queue_complete_handler: queueComplete
	});
	var links = document.querySelectorAll('.doob_link_select_files a');
	for (var i = 0; i < links.length; i++)
		links[i].onclick = function() { swfu.selectFiles(); return false; };
});
