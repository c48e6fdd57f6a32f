// Stand-in for the SWFUpload swfobject plugin (no registry serves it): SWFUpload.onload runs its function once the page is loaded; no Flash is needed, so loading never fails.
SWFUpload.onload = function(fn) {
	if (document.readyState == 'loading')
		document.addEventListener('DOMContentLoaded', fn);
	else
		fn();
};
