// Stand-in for the prettyPhoto jQuery plugin (no registry serves it): a rel="prettyPhoto" link's picture, or $.prettyPhoto.open's pictures, open over the page.
(function($) {
	var items = [], titles = [], index = 0, box = null;
	function show() {
		if (box == null) {
			box = $('<div class="pp_overlay"><div class="pp_pic_holder"><img class="pp_image" alt=""><div class="pp_details">'
				+ '<a href="#" class="pp_previous">&lt;</a> <span class="pp_title"></span> <a href="#" class="pp_next">&gt;</a>'
				+ ' <a href="#" class="pp_close">X</a></div></div></div>').appendTo('body');
			box.find('.pp_previous').click(function() { index = (index + items.length - 1) % items.length; show(); return false; });
			box.find('.pp_next').click(function() { index = (index + 1) % items.length; show(); return false; });
			box.find('.pp_close').click(function() { box.hide(); return false; });
			box.click(function(e) { if (e.target == box[0]) box.hide(); });
		}
		box.find('.pp_image').attr('src', items[index]);
		box.find('.pp_title').text(titles[index] || '');
		box.show();
	}
	function list(a) { return a == null ? [] : (Array.isArray(a) ? a : [a]); }
	$.prettyPhoto = {
		open: function(images, imageTitles) { items = list(images); titles = list(imageTitles); index = 0; if (items.length > 0) show(); },
		close: function() { if (box != null) box.hide(); }
	};
	$.fn.prettyPhoto = function(settings) {
		var links = this;
		return this.click(function() {
			var rel = $(this).attr('rel');
			var group = links.filter(function() { return $(this).attr('rel') == rel; });
			items = group.map(function() { return $(this).attr('href'); }).get();
			titles = group.map(function() { return $(this).attr('title'); }).get();
			index = group.index(this);
			show();
			return false;
		});
	};
})(jQuery);
