// Stand-in for the jQuery MultiFile plugin (no registry serves it): a file input of class "multi" takes several files, one hidden input each, listed with a remove link.
(function($) {
	function watch(input, list) {
		$(input).on('change', function() {
			if (input.value == '')
				return;
			var next = $(input).clone().val('');
			$(input).off('change').hide().after(next);
			var label = $('<div class="MultiFile-label"><a href="#" class="MultiFile-remove">x</a> <span></span></div>');
			label.find('span').text(input.value.replace(/^.*[\\\/]/, ''));
			label.find('a').click(function() { $(input).remove(); label.remove(); return false; });
			list.append(label);
			watch(next[0], list);
		});
	}
	$(function() {
		$('input[type=file].multi').each(function() {
			watch(this, $('<div class="MultiFile-list"></div>').insertAfter(this));
			// an input left empty is not sent
			$(this.form).on('submit', function() {
				$(this).find('input[type=file]').each(function() { if (this.value == '') this.disabled = true; });
			});
		});
	});
})(jQuery);
