// Stand-in for the jQuery pop plugin (no registry serves it): $.pop() makes each div.pop a menu whose pop_content opens on a click of its toggle.
(function($) {
	$.pop = function() {
		$('div.pop').each(function() {
			var pop = $(this);
			if (pop.children('.pop_toggle').length > 0)
				return;
			$('<a href="#" class="pop_toggle"></a>').prependTo(pop).click(function() {
				var open = pop.hasClass('active');
				$('div.pop.active').removeClass('active');
				if (!open)
					pop.addClass('active');
				return false;
			});
		});
		$(document).click(function(e) {
			if ($(e.target).closest('div.pop').length == 0)
				$('div.pop.active').removeClass('active');
		});
	};
})(jQuery);
