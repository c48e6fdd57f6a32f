package com.fentetor.Web;
import android.content.Context;
import com.fentetor.Fentetor.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.commons.lang.StringEscapeUtils;

///////////////////

public class WebServer extends Thread {

	/**
	 * Tracks bytes written toward an expected total and publishes the percentage to mProgress. The
	 * fields are volatile so threads reading progress see the latest values.
	 */
	public class FileOutputStreamListener
	{
		// data
		private volatile int percentage = 0;
		private volatile long length = 0;
		private volatile long bytesWritten = 0;
		
		// constructor
		public FileOutputStreamListener(long length, long bytesWritten)
		{
			// A non-zero starting bytesWritten lets progress continue from an offset. The
			// percentage stays 0 until the first update call.
			this.length = length;
			this.bytesWritten = bytesWritten;
		}
		
		// update
		public void update(long byteCount)
		{
			bytesWritten += byteCount;
			// Integer percentage of bytes written against the expected length. For example, length
			// 200 with bytesWritten 50 followed by update(50) gives 100 / 200 * 100 = 50. With
			// length 0 the quotient is NaN while nothing has been written, which the cast turns
			// into 0. Once bytes have been written it is Infinity, which the cast turns into
			// Integer.MAX_VALUE.
			percentage = (int)(((float)bytesWritten / (float)length) * 100);
			// Every listener writes the same outer mProgress field, so with several listeners the
			// most recent update wins.
			mProgress = percentage;
		}
		
		// percentage
		public long getPercentage()
		{
			return percentage;
		}
		
		// bytes written
		public long getBytesWritten()
		{
			return bytesWritten;
		}
		
	}
	
	///////////////////
	
	public class MonitoredFileOutputStream extends FileOutputStream 
	{
		// Constructor
		// --------------------------------------------------------------------------------------------
		private FileOutputStreamListener listener;
		/**
		 * FileOutputStream(File) creates or truncates the file and throws FileNotFoundException if
		 * it cannot be opened. The listener is attached only after that succeeds.
		 */
		public MonitoredFileOutputStream(File file, FileOutputStreamListener listener) throws FileNotFoundException {
			super( file );		
			this.listener = listener;
		}

		// Methods
		// --------------------------------------------------------------------------------------------
		public void write (byte[] buffer, int byteOffset, int byteCount) throws IOException {
			super.write( buffer, byteOffset, byteCount );
			// Bytes are counted only after the write returns, so a write that throws leaves the
			// count unchanged. byteCount is added, not the array length.
			listener.update( byteCount );
		}
		public void write (byte[] buffer) throws IOException {
			super.write(buffer);
			listener.update( buffer.length );		
		}
		public void write (int oneByte) throws IOException {
			super.write( oneByte );	
			listener.update( 1 );
		}
		/**
		 * close and flush pass straight through and never touch the listener.
		 */
		public void close () throws IOException {
			super.close();
		}
		public void flush () throws IOException {
			super.flush();
		}	
	}	
	
	///////////////////
	
	public class QueryKeyValuePair
	{
		// data
		private String mKey = "";
		private String mValue = "";
		
		// constructor
		public QueryKeyValuePair(String key, String value)
		{
			mKey = key;
			mValue = value;
		}
		
		// key
		public String getKey() {return mKey;}
		// value
		public String getValue() {return mValue;}
		
	} // QueryKeyValuePair
	
	///////////////////
	
	public class QueryManager
	{
		// data
		private String mQuery = "";
		/**
		 * Filled once in the constructor and never changed afterwards.
		 */
		private Vector<QueryKeyValuePair> mQueryParams = null;

		// constructor
		public QueryManager(String query)
		{
			mQuery = query;
			mQueryParams = new Vector<QueryKeyValuePair>();
			
	        // Splits on '&'. StringTokenizer skips empty tokens, so "a=1&&b=2" gives two pairs.
	        // Tokens without '=' are dropped.
	        StringTokenizer query_tokenizer = new StringTokenizer(query, "&", false);
	        while (query_tokenizer.hasMoreTokens()) {
				String query_param = query_tokenizer.nextToken();
				int equal_pos = query_param.indexOf("=");
				if (equal_pos != -1)
				{
					// Only the first '=' splits, so "c=x=y" gives key "c" and value "x=y". Neither
					// part is URL-decoded here, and duplicate keys are all kept in order.
					String key = query_param.substring(0, equal_pos);
					String value = query_param.substring(equal_pos + 1);
					mQueryParams.add(new QueryKeyValuePair(key, value));
				}
	        }			
		}

		// has values
		public boolean hasValues() {return !mQueryParams.isEmpty();}
		// get query
		public String getQuery() {return mQuery;}
		
		// get value by key
		public String getValue(String key)
		{
			// Returns the value of the first pair whose key matches ignoring case, or "" when none
			// does. A missing key and an empty value therefore look the same, and a null key
			// matches nothing.
			String value = "";
			
			Iterator<QueryKeyValuePair> i = mQueryParams.iterator();
			while (i.hasNext())
			{
				QueryKeyValuePair kvp = i.next();
				if (kvp.getKey().equalsIgnoreCase(key))
				{
					value = kvp.getValue();
					break;
				}
			}
			return value;
		}
		
	} // QueryManager
	
	///////////////////

    // colors
    protected String mHeaderColor;
    protected String mSubHeaderColor;
    protected boolean mShowFooter;
    protected boolean mMultiSelectUpload;
	
    // context
	protected Context mContext;
    
    // progress
    protected volatile int mProgress = 0;
	
	///////////////////
	
    // links to other apps and social pages
    protected String getExtras(int mDstName, String mFacebookProfile)
    {
    	// extras
    	StringBuilder extras = new StringBuilder("");
    	extras.append("<table border=\"0\" cellspacing=\"3\" cellpadding=\"3\"><tr>");
    	// Only the Amazon distribution gets the Amazon store link. Any other value of mDstName
    	// gets the Android Market link.
    	if (mDstName == mContext.getResources().getInteger(R.integer._disAmazon))
    	{
        	extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&node=2350149011&field-brandtextbin=Exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" alt=\"img\" width=\"16\" height=\"16\"></a></td>");
           	extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">Get more apps by <span class=\"doob_link\"><a href=\"http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&node=2350149011&field-brandtextbin=Exampledev\">exampledev</a></span></span></td>");
    	}
    	else
    	{
            extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://market.android.com/developer?pub=exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_android_market.png\" alt=\"img\" width=\"16\" height=\"16\"></a></td>");
            extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">Get more apps by <span class=\"doob_link\"><a href=\"http://market.android.com/developer?pub=exampledev\">exampledev</a></span></span></td>");
    	}
       	extras.append("</tr><tr>");
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://exampledev.example/\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_blogger.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\"><span class=\"doob_link\"><a href=\"http://exampledev.example/\">exampledev.example</a></span> - new, updates and FAQs</span></td>");
       	extras.append("</tr><tr>");
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://twitter.com/exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_twitter.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">follow <span class=\"doob_link\"><a href=\"http://twitter.com/exampledev\">exampledev</a></span> on Twitter</span></td>");
       	extras.append("</tr><tr>");
        // mFacebookProfile goes into both href attributes exactly as given.
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"" + mFacebookProfile + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_facebook.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">interact on <span class=\"doob_link\"><a href=\"" + mFacebookProfile + "\">Facebook</a></span></span></td>");
       	extras.append("</tr></table>");
        	
       	return extras.toString();
    }
    
    ///////////////////
    
    // login parts
    protected String getLoginForm(String msgData)
    {
	    // message part 1
	    String msgPart1 = "<span class=\"doob_small_text_bold_white\">" + gS(R.string.enter_password, true, false) + "</span><BR>";

	    // message part 2
	    String msgPart2 = "<input type=\"submit\" class=\"doob_button\" value=\"" + gS(R.string.login, true, false) +"\"/></form>";
	    
	    // message complete
	    String msg = 
	    "<table border=\"0\" cellspacing=\"0\" cellpadding=\"16\" width=\"100%\"><tr><td style=\"vertical-align:top;\">" +
	    msgPart1 +
	    "<form method=\"POST\" style=\"margin: 0px; padding: 0px;\" action=\"/x99_fentetor_login\" enctype=\"application/x-www-form-urlencoded\"/>" +
	    "<input type=\"password\" name=\"password\"/>" +
	    msgPart2 + 
	    msgData +
	    "</td></tr></table><br>";
	    
	    // The password field is posted as "password" to /x99_fentetor_login. msgData is placed
	    // after the closing form tag, still inside the same cell.
	    return msg;
    }
    
    /**
     * Same login form, with the incorrect-password notice below the login button.
     */
    protected String getLoginFormWithError()
    {
    	return getLoginForm("<BR><span class=\"doob_small_text_bold_red\">" + gS(R.string.password_incorect, true, false) + "</span><BR>\r\n");
    }
    
    ///////////////////
    
    // message parts
    protected String getHTMLMessage(String title, String message, String curDir, String persistentQuery, String redirectMsg)
    {
    	// html
    	String msgPart1 = "<table width=\"700\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mHeaderColor) + "\">";
	    String msgPart2 = "<td><center><span class=\"doob_large_text\">" + title + "</span></center></td>";
	    String msgPart3 = "<table width=\"700\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mSubHeaderColor) + "\">";
	    String msgPart4 = "<td><span class=\"doob_medium_text\">" + message + "</span></td>";
	    // Only curDir is HTML-escaped before being passed to getRedirectLocation. Title, message
	    // and redirectMsg are inserted as given.
	    String msgPart5 = "<span class=\"doob_medium_text\"><span class=\"doob_link\">&nbsp;&nbsp;<a href=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(curDir), persistentQuery) + "\">&gt;&gt;&nbsp;" + redirectMsg + "&nbsp;&gt;&gt;</a></span></span><BR>";
		
	    // message complete
	    String msg = 
	    "<table border=\"0\" cellspacing=\"0\" cellpadding=\"16\" width=\"100%\"><tr><td style=\"vertical-align:top;\">" +
	    msgPart1 +
	    "<tr>" +
	    msgPart2 +
	    "</tr>" +
	    "</table><br>" + 
	    msgPart3 +
	    "<tr>" +
	    msgPart4 +
	    "</tr>" +
	    "</table><br>" + 
	    msgPart5 +	    
	    "</td></tr></table><br>";
	    
	    return msg;
    }
    
    ///////////////////
    
    // upgrade choice
    protected String getUpgradeChoice(int mDstName, String cssClass, String mShouldUpgrade, String aMarketPackage, String mSlideMeApp, boolean multiLineFormat)
    {
    	// Amazon builds list only the Amazon store, and all others list Android Market, Amazon,
    	// SlideMe and AndroidPIT. In multi-line form each store gets its own row with an icon at
    	// natural size and a label. Otherwise a single row starts with mShouldUpgrade and shows
    	// 24x24 icons without labels. cssClass is used only in multi-line form, and mShouldUpgrade
    	// only in single-line form.
    	String mUpgradeChoice = "<table border=\"0\" cellspacing=\"2\" cellpadding=\"6\">";
    	String cssForMarketIcons = "doob_tiny_text_white"; 
    	String cssForMarketIconsMulti = "doob_medium_text";
    	String imagesFormat = " width=\"24\" height=\"24\"";
    	String imageFormatMulti = "";
    	if (multiLineFormat)
    		cssForMarketIcons = cssForMarketIconsMulti;
    	if (multiLineFormat)
    		imagesFormat = imageFormatMulti;

    	if (mDstName == mContext.getResources().getInteger(R.integer._disAmazon))
    	{
        	if (!multiLineFormat)
        		mUpgradeChoice += "<tr><td><span class=\"" + cssForMarketIcons + "\">" + mShouldUpgrade + "...</span></td>";
        	else
        		mUpgradeChoice += "<tr>";
        	mUpgradeChoice += "<td><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + aMarketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + aMarketPackage + "\">" + gS(R.string.amazon_appstore, true, false) + "</a></span></span></td>";
    	}
    	else
    	{
        	if (!multiLineFormat)
            	mUpgradeChoice += "<tr><td><span class=\"" + cssForMarketIcons + "\">" + mShouldUpgrade + "...</span></td>";
        	else
        		mUpgradeChoice += "<tr>";
        	mUpgradeChoice += "<td><a href=\"http://market.android.com/details?id=com.exampledev." + aMarketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_android_market.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://market.android.com/details?id=com.exampledev." + aMarketPackage + "\">" + gS(R.string.android_market, true, false) + "</a></span></span></td>";
        	// In multi-line form "</tr><tr>" separates the stores, and the "</tr>" after the
        	// branch closes the last row.
        	if (multiLineFormat)
        		mUpgradeChoice += "</tr><tr>";
        	mUpgradeChoice += "<td><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + aMarketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + aMarketPackage + "\">" + gS(R.string.amazon_appstore, true, false) + "</a></span></span></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "</tr><tr>";
        	mUpgradeChoice += "<td><a href=\"http://slideme.org/application/" + mSlideMeApp + "\"><img src=\"/x99_fentetor_res/x99_fentetor_slideme.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://slideme.org/application/" + mSlideMeApp + "\">" + gS(R.string.slideme, true, false) + "</a></span></span></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "</tr><tr>";
        	mUpgradeChoice += "<td><a href=\"http://www.androidpit.com/en/android/market/apps/app/com.exampledev." + aMarketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_androidpit.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		mUpgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.androidpit.com/en/android/market/apps/app/com.exampledev." + aMarketPackage + "\">" + gS(R.string.androidpit, true, false) + "</a></span></span></td>";
    	}
    	mUpgradeChoice += "</tr>";
    	mUpgradeChoice += "</table>";
        	
    	return mUpgradeChoice;
    }
    
    ///////////////////
    
    // convenience functions
    protected String getGradientStyle(String headerColor)
    {
    	// The color fills the area below the gradient image, which repeats only horizontally from
    	// the top.
    	return "background-color: "+headerColor+"; background-image: url(/x99_fentetor_res/x99_fentetor_gradient.png); background-repeat: repeat-x; background-position:top;";
    }
    
    protected String getButton(String label, String href, String style, boolean double_quotes)
    {
    	String quote = "'";
    	if (double_quotes)
    		quote = "\"";
    	
    	// The quote character is not escaped, so href must not contain the one chosen by
    	// double_quotes. Passing false gives href='...'.
    	return "<a class=\"" + "doob_button" + "\"" + " " + "href=" + quote + href + quote + " " + "style=\"" + style + "\"" + ">" + label + "</a>";
    }

    protected String getWideButton(String label, String href, String style, boolean double_quotes)
    {
    	String quote = "'";
    	if (double_quotes)
    		quote = "\"";
    	
    	return "<a class=\"" + "doob_button_wide" + "\"" + " " + "href=" + quote + href + quote + " " + "style=\"" + style + "\"" + ">" + label + "</a>";
    }

    protected String getLineDiv() 
	{
		return "<div style=\"line-height: 6px\">&nbsp;</div>";
	}
    
    // template parts
    protected String getHTMLTitle() 
    {
    	return "exampledev Web Server";
    }
    
    protected String getHTMLStyle() 
    { 
    	String swfupload_css = "";
    	if (mMultiSelectUpload)
    		swfupload_css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_swfupload.css\">\r\n";
    	return 
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_common_css.css\">\r\n" +
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_pretty_photo.css\" media=\"screen\">\r\n" +
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_pop.css\" media=\"screen\">\r\n" +
    	swfupload_css +
    	getHTMLStyleExtra();
    }
    
    /**
     * Overridable hook that adds only a line break here. getHTMLScriptExtra and the body help,
     * header and footer parts follow the same pattern.
     */
    protected String getHTMLStyleExtra() 
    { 
    	String style = "";
    	return style + "\r\n"; 
    }
    
    protected String getHTMLScript() 
    {
    	String swfupload_script = "";
    	// The SWFUpload files are added only when multi-select upload is on. The core script
    	// precedes its swfobject and queue add-ons.
    	if (mMultiSelectUpload)
    	{
    		swfupload_script +=
            "<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.swfobject.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.queue.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_fileprogress.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_handlers.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_onload.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n";
    	}
    	// jQuery is loaded before the multifile, prettyPhoto and pop plugins, which extend it and
    	// must come after it.
    	return 
    	"<script src=\"/x99_fentetor_res/x99_fentetor_common_js.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
        "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_latest.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
        "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_multifile.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_pretty_photo.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_pop.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            swfupload_script +
            getHTMLScriptExtra();
    }

    protected String getHTMLScriptExtra() 
    { 
    	String script = "";
    	return script + "\r\n"; 
    }

    protected String getHTMLBodyStart() 
    {
    	return "<BODY bgcolor=\"#575757\" style=\"margin-left:0px; margin-top:0px; margin-right:0px; margin-bottom:0px; background-image: url(/x99_fentetor_res/x99_fentetor_background.png); background-repeat: repeat; background-position:top;\">\r\n";
    }
    
    protected String getHTMLBodyHelp()
    {
    	return "\r\n";
    }
    
    protected String getHTMLBodyHeader(boolean loggedIn)
    {
    	return "\r\n";
    }

    protected String getHTMLBodyFooter() 
    {
    	return "\r\n";
    }
	
    /**
     * Builds the page shell around a single %s where the body goes. If the result is passed
     * through String.format, any literal % returned by the overridable parts must be written as
     * %%.
     */
    protected String getHTMLTemplate(boolean loggedIn) 
    {
    	String mHTMLTemplate = 
    	"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n" +
    	"<HTML>\r\n" +
    	"<HEAD>\r\n" +
    	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n" + 
    	"<TITLE>"+getHTMLTitle()+"</TITLE>\r\n" +
    	getHTMLScript() +
    	getHTMLStyle() +
    	"</HEAD>\r\n" +
    	getHTMLBodyStart() +
    	getHTMLBodyHelp() +
    	getHTMLBodyHeader(loggedIn) +
    	"%s\r\n";
    	
    	// The footer is included only when mShowFooter is set.
    	if (mShowFooter)
    		mHTMLTemplate += getHTMLBodyFooter();
    	
        // These ready handlers come after the body content so the elements exist, and they rely on
        // jQuery having been loaded by getHTMLScript in the head. The last handler gives
        // shift-click range selection on .chkbox. Clicking box 2 and then shift-clicking box 5
        // sets boxes 2 to 5 to the state of box 2.
        mHTMLTemplate += 
        "<script type=\"text/javascript\" charset=\"utf-8\">" +
          "  $(document).ready(function(){" +
            "    $(\"a[rel^='prettyPhoto']\").prettyPhoto({" +
            "        overlay_gallery: false," +
            "        slideshow: 12000," +
            "        theme: 'pp_default'," +
            "        social_tools: false" +
            "      });" +
          "  });" +
          "  $(document).ready(function(){" +
          "    $(\"#openHelp\").click(function () {" +
          "      $(\"#helpDiv\").slideToggle('fast');" +
          "      return false;" +
          "    });" +
          "    $(\"#closeHelp\").click(function () {" +
          "      $(\"#helpDiv\").slideToggle('fast');" +
          "      return false;" +
          "    });" +
          "  });" +
          "  $(document).ready(function(){" +
          "    $.pop();" +
          "  });" +
          "  var lastChecked = null;" +
          "  $(document).ready(function() {" +
          "    var $chkboxes = $(\".chkbox\");" +
          "    $chkboxes.click(function(event) {" +
          "      if(!lastChecked) {" +
          "        lastChecked = this;" +
          "        return;" +
          "      }" +
          "      if(event.shiftKey) {" +
          "        var start = $chkboxes.index(this);" +
          "        var end = $chkboxes.index(lastChecked);" +
          "        $chkboxes.slice(Math.min(start,end), Math.max(start,end)+ 1).attr('checked', lastChecked.checked);" +
          "      }" +
          "      lastChecked = this;" +
          "    });" +
          "  });" +
        "</script>" +
      "</BODY>" +
    "\r\n" + 
    "</HTML>" +
    "\r\n";
    	
    	return mHTMLTemplate;
    }
	
}
