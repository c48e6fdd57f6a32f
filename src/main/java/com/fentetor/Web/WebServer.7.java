package com.fentetor.Web;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class WebServer extends Thread
{
  protected Context mContext;
  
  protected boolean mMultiSelectUpload;
  protected boolean mPaginate;
  protected float mThumbsPerPage;
  protected boolean mThumbIcons;
  protected boolean mModesEnabled;
  protected boolean mSearchEnabled;
  
  protected String mExtMemory;
  protected File mDCIMCameraFile;
  
  protected String mHeaderColor;
  protected String mSubHeaderColor;
  
  Comparator<File> mLastModDesc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return new Long(f2.lastModified()).compareTo(f1.lastModified()); 
    }
  };
  
  Comparator<File> mLastModAsc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return new Long(f1.lastModified()).compareTo(f2.lastModified()); 
    }
  };
  
  Comparator<File> mSizeDesc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return new Long(f2.length()).compareTo(f1.length()); 
    }
  };
  
  Comparator<File> mSizeAsc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return new Long(f1.length()).compareTo(f2.length()); 
    }
  };
  
  Comparator<File> mNameDesc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return f2.getName().compareToIgnoreCase(f1.getName());
    }
  };
  
  Comparator<File> mNameAsc = new Comparator<File>()
  {
    @Override
    public int compare(File f1, File f2)
    {
      return f1.getName().compareToIgnoreCase(f2.getName());
    }
  };
  
  // Builds the HTML page for a directory listing, including the column headers,
  // the mode bar with breadcrumbs, the statistics panel and the upload panel.
  protected String getHTMLDirectory(String aCurDir, String aPersistantQuery,  
                                    File aDir, String aOrder, String aView, String aPage, String aMode, String aSearch, 
                                    boolean aIsPro, String aProURL, boolean aEnableLinks, String aBackText, int aDisChan)
  {
    boolean nonExploreMode = !aMode.equalsIgnoreCase("27");
    if (aMode.equals(""))
      nonExploreMode = false;
    
    if (!aPersistantQuery.equals(""))
      aPersistantQuery = "&amp;" + aPersistantQuery;
    
    String persistantQueryView = "";
    if (!aOrder.equals(""))
      persistantQueryView += "&amp;" + "order" + "=" + StringEscapeUtils.escapeHtml(aOrder);
    if (!aPage.equals(""))
      persistantQueryView += "&amp;" + "page" + "=" + StringEscapeUtils.escapeHtml(aPage);
    if (!aMode.equals(""))
      persistantQueryView += "&amp;" + "mode" + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryView += "&amp;" + "search" + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    String persistantQueryOrder = "";
    if (!aView.equals(""))
      persistantQueryOrder += "&amp;" + "view" + "=" + StringEscapeUtils.escapeHtml(aView);
    if (!aPage.equals(""))
      persistantQueryOrder += "&amp;" + "page" + "=" + StringEscapeUtils.escapeHtml(aPage);
    if (!aMode.equals(""))
      persistantQueryOrder += "&amp;" + "mode" + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryOrder += "&amp;" + "search" + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    String persistantQueryPage = "";
    if (!aOrder.equals(""))
      persistantQueryPage += "&amp;" + "order" + "=" + StringEscapeUtils.escapeHtml(aOrder);
    if (!aView.equals(""))
      persistantQueryPage += "&amp;" + "view" + "=" + StringEscapeUtils.escapeHtml(aView);
    if (!aMode.equals(""))
      persistantQueryPage += "&amp;" + "mode" + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryPage += "&amp;" + "search" + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    if ((mDCIMCameraFile != null) && aView.equals(""))
    {
      if (mDCIMCameraFile.getAbsolutePath().equalsIgnoreCase(aDir.getAbsolutePath()))
        aView = "24";
    }

    String imageSpace = "&nbsp;&nbsp;&nbsp;&nbsp;";
    StringBuilder directory = new StringBuilder(""); 
    directory.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"100%\"><tr><td>");
    directory.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
    directory.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
    
    if (aView.equalsIgnoreCase("38"))
      directory.append("<td colspan=4>");
    else
      directory.append("<td colspan=5>");
    
    directory.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td style=\"white-space: nowrap;vertical-align:middle\">");
    
    if (nonExploreMode || aView.equalsIgnoreCase("38"))
    {
      directory.append("<span class=\"doob_small_text_bold\">");
      if (!(aDir.getAbsolutePath().equalsIgnoreCase(mExtMemory) || aDir.getAbsolutePath().equalsIgnoreCase("/")) && !nonExploreMode)
        directory.append("&nbsp;<a href=\"../\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
      else
      {
        if (!aDir.getAbsolutePath().equalsIgnoreCase("/") && !nonExploreMode)
          directory.append("&nbsp;<a href=\"?homedir=" + aDir.getParent() + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
        else
          directory.append("&nbsp;");
      }
      directory.append("</span>");
    }
    else
    {
      directory.append("<input value=\"\" type=\"checkbox\" name=\"selectAll\" onClick=\"setCheckAll();\">&nbsp;&nbsp;");
      directory.append(getButton(gS(R.string.download_zip, true, false), "javascript:setMultiSelect('" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '18" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
      directory.append(getButton(gS(R.string.delete, true, false), "javascript:setMultiSelectConfirm('" + gS(R.string.sure_delete, false, true) + "', '" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '13" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
      if (aIsPro)
      {
        directory.append(getButton(gS(R.string.create_copy, true, false), "javascript:setMultiSelectPromptQuery(\"" + gS(R.string.create_copy, false, true) + "\", \"" + StringEscapeUtils.escapeHtml(aDir.getAbsolutePath() + "/") + "\", \"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\", \"action\", \"35" + aPersistantQuery + "\", \"name\");javascript:document.multiSelect.submit();", "", false) + "&nbsp;");
        directory.append(getButton(gS(R.string.zip, true, false), "javascript:setMultiSelect('" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '14" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.unzip, true, false), "javascript:setMultiSelectConfirm('" + gS(R.string.sure_unzip, false, true) + "', '" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '34" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true));
      }
      else
      {
        directory.append(getButton(gS(R.string.create_copy, true, false), aProURL, "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.zip, true, false), aProURL, "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.unzip, true, false), aProURL, "", true));
      }
    }
    directory.append("</td>");
    directory.append("<td align=\"right\" style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\">");
    directory.append("<a href=\"?view=23" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_details.png\" alt=\"img\" title=\"" + gS(R.string.details, true, false) + "\"></a>" + imageSpace);
    directory.append("|" + imageSpace + "<a href=\"?view=24" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_thumbnails.png\" alt=\"img\" title=\"" + gS(R.string.thumbnails, true, false) + "\"></a>" + imageSpace);
    directory.append("|" + imageSpace + "<a href=\"?view=38" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_grid.png\" alt=\"img\" title=\"" + gS(R.string.thumbnails, true, false) + "\"></a>" + imageSpace);
    directory.append("</span></td>");
    directory.append("</tr></table>");
    
    directory.append("</tr>");
    
    Comparator<File> sort;
        
    StringBuilder header = new StringBuilder("");
    if (aView.equalsIgnoreCase("38"))
      sort = mNameAsc;
    else
    {
      header.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
      header.append("<td style=\"vertical-align:middle; width: 24px\"><span class=\"doob_small_text_bold\">");
      if (!(aDir.getAbsolutePath().equalsIgnoreCase(mExtMemory) || aDir.getAbsolutePath().equalsIgnoreCase("/")) && !nonExploreMode)
        header.append("&nbsp;<a href=\"../\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
      else
      {
        if (!aDir.getAbsolutePath().equalsIgnoreCase("/") && !nonExploreMode)
          header.append("&nbsp;<a href=\"?homedir=" + aDir.getParent() + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
        else
          header.append("&nbsp;");
      }
      header.append("</span></td>");
             
      if (aOrder.equalsIgnoreCase("7"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        sort = mLastModDesc;
      }
      else if (aOrder.equalsIgnoreCase("8"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=7" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        sort = mLastModAsc;
      }
      else if (aOrder.equalsIgnoreCase("11"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mSizeDesc;
      }
      else if (aOrder.equalsIgnoreCase("12"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=11" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mSizeAsc;
      }
      else if (aOrder.equalsIgnoreCase("9"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameDesc;
      }
      else if (aOrder.equalsIgnoreCase("10"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=9" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameAsc;
      }
      else if (aOrder.equalsIgnoreCase("15"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mTypeDesc;
      }
      else if (aOrder.equalsIgnoreCase("16"))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=15" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mTypeAsc;
      }
      else
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=9" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameAsc;
      }
      header.append("</tr>");
    }
    directory.append(header.toString());
    
    long fileCount = 0;
    long dirCount = 0;
    long objectCount = 0;
    long colCount = 0;
    long searchResults = 0;
    long fileSizeTotal = 0;
    float itemsPerPage = 100;
    boolean hasMedia = false;
    boolean hasNomediaFile = false;
    
    String picturePaths = "";
    String pictureTitles = "";
    String pictureDescs = "";
    
    if ((aDir.listFiles() != null) || nonExploreMode)
    {
      long count = aDir.listFiles().length;
      if ((count > 0) || nonExploreMode)
      {
        File[] tempfiles = aDir.listFiles();
        
        Vector<File> fileList = new Vector<File>();
        Vector<File> dirList = new Vector<File>();
        boolean paginate = mPaginate;
        
        // Explore Mode
        if (!nonExploreMode)
        {
          for(File file : tempfiles)
          {
            if (file.isDirectory())
              dirList.add(file);
            else
              fileList.add(file);
          }
          
          if (!paginate && (count > 250))
          {
            paginate = true;
            itemsPerPage = 250;
          }
        }
        
        // Media Modes
        else
        {
          // search mode
          if (aMode.equalsIgnoreCase("31"))
          {
            FilenameFilter filter;
            if (aSearch.contains("*"))
              filter = new WildcardFileFilter(aSearch, IOCase.INSENSITIVE);
            else
              filter = new MemoryUtils.FilenameContainsFilter(aSearch);
            fileList.addAll(MemoryUtils.searchFiles(aDir, filter, true));
            searchResults = fileList.size();
            paginate = true;
          }
          else
          {
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
          
            // picture mode
            if (aMode.equalsIgnoreCase("28"))
              cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // video mode
            else if (aMode.equalsIgnoreCase("29"))
              cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // audio mode
            else if (aMode.equalsIgnoreCase("30"))
              cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            
            if (cursor != null)
            {
              if (cursor.getCount() > 0)
              {
                while (cursor.moveToNext()) 
                {
                  File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                  if (file.exists())
                    fileList.add(file);
                }
              }
              cursor.close();
            }
            paginate = true;
          }
        }
        File[] dirListArray = (File[])dirList.toArray(new File[dirList.size()]);
        File[] fileListArray = (File[])fileList.toArray(new File[fileList.size()]);
        Arrays.sort(dirListArray, sort);
        Arrays.sort(fileListArray, sort);
  
        // descending orders list the files before the directories
        File[] files;
        if (aOrder.equalsIgnoreCase("7")   || 
            aOrder.equalsIgnoreCase("9")   || 
            aOrder.equalsIgnoreCase("11")  || 
            aOrder.equalsIgnoreCase("15"))
          files = (File[])ArrayUtils.addAll(fileListArray, dirListArray);
        else
          files = (File[])ArrayUtils.addAll(dirListArray, fileListArray);
        
        int start = 0;
        StringBuilder pagination = new StringBuilder("");
        boolean usePagination = paginate || (aView.equalsIgnoreCase("24")) || (aView.equalsIgnoreCase("38"));
        if (usePagination)
        {
          int pageNo = 1;
          if (!aPage.equalsIgnoreCase(""))
            try {
              pageNo = Integer.parseInt(aPage);
            } catch (Exception ignore) {}
          
          if (aView.equalsIgnoreCase("24") || (aView.equalsIgnoreCase("38")))
            itemsPerPage = mThumbsPerPage;
          
          int pages = (int)Math.ceil((float)files.length / itemsPerPage);
          
          if (pageNo > pages)
            pageNo = 1;
            
          if (pages > 1)
          {
            pagination.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
            if (aView.equalsIgnoreCase("38"))
              pagination.append("<td colspan=4 align=\"center\"><span class=\"doob_tiny_text\">");
            else
              pagination.append("<td colspan=5 align=\"center\"><span class=\"doob_tiny_text\">");
              
            for(int page = 1; page <= pages; page++)
            {
              String pageName = Integer.toString(page);
              if (page == pageNo)
                pageName = "[" + pageName + "]"; 
              pagination.append("<span class=\"doob_link_file\"><a href=\"?page=" + Integer.toString(page) + persistantQueryPage + "\">" + pageName + "</a></span>&nbsp;");
            }
            pagination.append("</span></td>");
            pagination.append("</tr>");
            
            // keep only the files of the selected page
            start = (pageNo-1) * (int)itemsPerPage;
            int end = start + (int)itemsPerPage;
            files = (File[])ArrayUtils.subarray(files, start, end);
          }
        }
        
        if (!pagination.toString().equals(""))
          directory.append(pagination.toString());
        
        for(File file : files)
        {
          objectCount++;
          if (aView.equalsIgnoreCase("38"))
            colCount++;
          
          String fileName = file.getName();
          
          if (fileName.equalsIgnoreCase(".nomedia"))
            hasNomediaFile = true;          
          
          String escapedFileName;
          if (!nonExploreMode)
            escapedFileName = fileName;
          else
          {
            escapedFileName = file.getAbsolutePath();
            escapedFileName = escapedFileName.substring(escapedFileName.indexOf(mExtMemory) + mExtMemory.length());
          }
          escapedFileName = escapedFileName.replace("%", "%25");
          escapedFileName = escapedFileName.replace(" ", "%20");
          escapedFileName = escapedFileName.replace("+", "%2B");
          escapedFileName = escapedFileName.replace("'", "%27");
          escapedFileName = escapedFileName.replace("#", "%23");
          
          String fileNameHTML = StringEscapeUtils.escapeHtml(fileName);
          String fileNameHTMLEncoded = StringEscapeUtils.escapeHtml(escapedFileName);
          
          String parentFileName = file.getParent() + "/";
          String escapedParentFileName = parentFileName;
          escapedParentFileName = escapedParentFileName.substring(escapedParentFileName.indexOf(mExtMemory) + mExtMemory.length());
          escapedParentFileName = escapedParentFileName.replace("%", "%25");
          escapedParentFileName = escapedParentFileName.replace(" ", "%20");
          escapedParentFileName = escapedParentFileName.replace("+", "%2B");
          escapedParentFileName = escapedParentFileName.replace("'", "%27");
          escapedParentFileName = escapedParentFileName.replace("#", "%23");
          
          final String parentFileNameHTML = StringEscapeUtils.escapeHtml(parentFileName);
          final String parentFileNameHTMLEncoded = StringEscapeUtils.escapeHtml(escapedParentFileName);
          
          String fileSize;
          if (file.isDirectory())
          {
            dirCount++;
            fileNameHTML += "/";
            fileNameHTMLEncoded += "/";
            fileSize = "<a href='javascript:sendDirectorySizeRequest(\"" + fileNameHTMLEncoded + "?action=26\")'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_size.png\" alt=\"img\" title=\"" + gS(R.string.size, true, false) + "\"></a>&nbsp;";              
          }
          else
          {
            fileCount++;
            fileSize = MemoryUtils.formatSize(file.length());
            fileSizeTotal += file.length();
          }
          
          // need to handle the start of a row
          if (!aView.equalsIgnoreCase("38"))
          {
            // even row
            if (objectCount % 2 == 0)
              directory.append("<tr style=\"background-color:#EBEBEB;\" onMouseOver=\"this.className='tr_highlight'\" onMouseOut=\"this.className='tr_even'\">");
            // odd row
            else
              directory.append("<tr style=\"background-color:white;\" onMouseOver=\"this.className='tr_highlight'\" onMouseOut=\"this.className='tr_odd'\">");
          }
          else
          {
            if (colCount == 1)
                directory.append("<tr style=\"background-color:#EBEBEB;\">");
          }
          
          // default image info
          String image = "";
          
          boolean isPicture = false;
          boolean isMusic = false;
          boolean isFilm = false;
          boolean isApp = false;
  
          if (file.isFile())
          {
            // get the image for picture type files
            if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.picture)))
            {
              if (mThumbIcons)
                image = fileNameHTMLEncoded + "?" + "action" + "=" + "40";
              else
                image = "/x99_fentetor_res/x99_fentetor_picture.png";
              isPicture = true;
            }
            // get the image for music type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.music)))
            {
              image = "/x99_fentetor_res/x99_fentetor_music.png";
              isMusic = true;
              hasMedia = true;
            }
            // get the image for movie type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.film)))
            {
              if (mThumbIcons)
                image = fileNameHTMLEncoded + "?" + "action" + "=" + "40";
              else
                image = "/x99_fentetor_res/x99_fentetor_film.png";
              isFilm = true;
              hasMedia = true;
            }
            // get the image for zip type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.zip)))
              image = "/x99_fentetor_res/x99_fentetor_zip.png";
            // get the image for playlist type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.playlist)))
              image = "/x99_fentetor_res/x99_fentetor_playlist.png";
            // get the image for pdf type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.pdf)))
              image = "/x99_fentetor_res/x99_fentetor_pdf.png";
            // get the image for csv type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.csv)))
              image = "/x99_fentetor_res/x99_fentetor_csv.png";
            // get the image for excel type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.excel)))
              image = "/x99_fentetor_res/x99_fentetor_excel.png";
            // get the image for powerpoint type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.powerpoint)))
              image = "/x99_fentetor_res/x99_fentetor_powerpoint.png";
            // get the image for web type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.web)))
              image = "/x99_fentetor_res/x99_fentetor_web.png";
            // get the image for word type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.word)))
              image = "/x99_fentetor_res/x99_fentetor_word.png";
            else
              image = "/x99_fentetor_res/x99_fentetor_page.png";
            
            if (mThumbIcons)
            {
              if (MemoryUtils.getExtension(file).equalsIgnoreCase("apk"))
              {
                image = fileNameHTMLEncoded + "?" + "action" + "=" + "40";
                isApp = true;
              }
            }
          }
          // get the image for folder 
          else
            image = "/x99_fentetor_res/x99_fentetor_folder.png";
          
          if (!aView.equalsIgnoreCase("38"))
          {
            directory.append("<td style=\"vertical-align:middle\"><span class=\"doob_tiny_text\">");
            if (!nonExploreMode)
              directory.append("<input value=\"\" type=\"checkbox\" id=\"id_chk" + objectCount + "\" class=\"chkbox\" name=\"" + fileNameHTMLEncoded + "\">");
            else
              directory.append(start + objectCount);
            directory.append("</span></td>");
          }
          
          if (aView.equalsIgnoreCase("38"))
            directory.append("<td width=\"25%\" onMouseOver=\"this.className='td_highlight'\" onMouseOut=\"this.className='td_even'\"><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
          else
            directory.append("<td><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
          
          directory.append("<td style=\"vertical-align:middle;padding-left:2px;padding-right:8px;\">");
          String action = fileNameHTMLEncoded + "?" + "action" + "=" + "5";
          directory.append("<a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_download.png\" alt=\"img\" title=\"" + gS(R.string.download_zip, true, false) + "\"></a>");
          directory.append("</td>");
  
          if (!aView.equalsIgnoreCase("24") && !aView.equalsIgnoreCase("38"))
          {
            directory.append("<td width=\"100%\" align=\"left\" style=\"vertical-align:middle\"><img style=\"vertical-align:middle\" src=\"" + image + "\" alt=\"img\"><span class=\"doob_small_text\">&nbsp;<span class=\"doob_link_file\">");
          }
          else
          {
            directory.append("<td width=\"100%\" style=\"vertical-align:middle\" align=\"center\">");
            if (isPicture)
              directory.append("<a href=\"" + fileNameHTMLEncoded + "?action=33\" rel=\"prettyPhoto[pp_gal1]\" title=\"\"><img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"" + fileNameHTML + "\"></a><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else if (isFilm)
              directory.append("<a href=\"" + fileNameHTMLEncoded + "\" target=\"_blank\"><img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"" + fileNameHTML + "\"></a><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else if (isApp)
              directory.append("<img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"img\"><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else
              directory.append("<img style=\"vertical-align:middle\" src=\"" + image + "\" alt=\"img\"><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
          }
          
          // if file name is a file
          if (file.isFile())
          {
            if (isPicture)
            {
              directory.append("<a href=\"" + fileNameHTMLEncoded + "?action=33\" rel=\"prettyPhoto[pp_gal2]\" title=\"" + fileNameHTML + "\">" + fileNameHTML + "</a></span></span>");
              if (picturePaths.equalsIgnoreCase(""))
                picturePaths = "'" + fileNameHTMLEncoded + "?action=33'";
              else
                picturePaths += ", '" + fileNameHTMLEncoded + "?" + "action" + "=" + "33" + "'";
              
              if (pictureTitles.equalsIgnoreCase(""))
                pictureTitles = "'" + fileNameHTML + "'";
              else
                pictureTitles += ", '" + fileNameHTML + "'";
              
              if (pictureDescs.equalsIgnoreCase(""))
                pictureDescs = "''";
              else
                pictureDescs += ", ''";
            }
            else
              directory.append("<a href=\"" + fileNameHTMLEncoded + "\" target=\"_blank\">" + fileNameHTML + "</a></span></span>");
          }
          else
            directory.append("<a href=\"" + fileNameHTMLEncoded + "\">" + fileNameHTML + "</a></span></span>");
          
          if (nonExploreMode)
            directory.append("<span class=\"doob_tiny_text\"><span class=\"doob_link_header\"><br>[<a href=\"" + parentFileNameHTMLEncoded + "\">" + parentFileNameHTML + "</a>]</span></span>");

          directory.append("</td>");

          directory.append("<td style=\"vertical-align:middle;padding-right:16px;\">");
                    
          boolean jsParam = false;
          if (nonExploreMode)
            jsParam = true;
          directory.append("<div class='pop'><div class='pop_content'><span class=\"doob_tiny_text\">");
          
          directory.append("<br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_download.png\" alt=\"img\" title=\"" + gS(R.string.download_zip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.download_zip, true, false) + "</a></span>");
          
          action = "javascript:confirmAction(\"" + gS(R.string.sure_delete, false, true) + "\", \"" + fileNameHTMLEncoded + "?action=1" + aPersistantQuery + "\", " + jsParam + ")";
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_delete.png\" alt=\"img\" title=\"" + gS(R.string.delete, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.delete, true, false) + "</a></span>");

          action = "javascript:promptQuery(\"" + gS(R.string.rename, false, true) + "\", \"" + fileNameHTMLEncoded + "\", \"" + fileNameHTMLEncoded + "?action=21" + aPersistantQuery + "\", \"name\", " + jsParam + ")";
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_rename.png\" alt=\"img\" title=\"" + gS(R.string.rename, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.rename, true, false) + "</a></span>");
          
          action = aProURL;
          
          if (aIsPro)
          {
            action = "javascript:promptQuery(\"" + gS(R.string.create_copy, false, true) + "\", \"" + parentFileNameHTML + "\", \"" + fileNameHTMLEncoded + "?action=2" + aPersistantQuery + "\", \"name\", " + jsParam + ")";
          }
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_copy.png\" alt=\"img\" title=\"" + gS(R.string.create_copy, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.create_copy, true, false) + "</a></span>");

          if (file.isFile())
          {
            if (MemoryUtils.getExtension(file).equalsIgnoreCase("zip"))
            {
              if (aIsPro)
              {
                action = "javascript:confirmAction(\"" + gS(R.string.sure_unzip, false, true) + "\", \"" + fileNameHTMLEncoded + "?action=4" + aPersistantQuery + "\", " + jsParam + ")";
              }
              directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_uncompress.png\" alt=\"img\" title=\"" + gS(R.string.unzip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.unzip, true, false) + "</a></span>");
            }
            
            if (isApp)
            {
              action = fileNameHTMLEncoded + "?" + "action" + "=" + "22" + aPersistantQuery;
              directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_install.png\" alt=\"img\" title=\"" + gS(R.string.install, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.install, true, false) + "</a></span>");
            }
            
            if (isMusic)
            {
              action = fileNameHTMLEncoded + "?" + "action" + "=" + "32" + aPersistantQuery;
              directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_ringtone.png\" alt=\"img\" title=\"" + gS(R.string.ringtone, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.ringtone, true, false) + "</a></span>");
            }

            if (Integer.parseInt(Build.VERSION.SDK) >= 5)
            {
              if (isPicture)
              {
                action = fileNameHTMLEncoded + "?" + "action" + "=" + "39" + aPersistantQuery;
                directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_wallpaper.png\" alt=\"img\" title=\"" + gS(R.string.wallpaper, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.wallpaper, true, false) + "</a></span>");
              }
            }
          }
          else
          {
            if (aIsPro)
              action = fileNameHTMLEncoded + "?" + "action" + "=" + "3" + aPersistantQuery;
            directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_compress.png\" alt=\"img\" title=\"" + gS(R.string.zip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.zip, true, false) + "</a></span>");
          }
          
          directory.append("</span></div></div><span class=\"doob_small_text\">&nbsp;</span>");
          directory.append("</td></tr></table>");
          
          directory.append("</td>");
          
          if (!aView.equalsIgnoreCase("38"))
          {
            String type;
            if (file.isFile())
            {
              if (fileNameHTML.lastIndexOf(".") == -1)
                type = "-";
              else
                type = fileNameHTML.substring(fileNameHTML.lastIndexOf(".") + 1, fileNameHTML.length());
            }
            else
              type = "-";
            
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + type.toUpperCase() + "</span></td>");
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + fileSize + "</span></td>");
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + MemoryUtils.getTimestamp(file) + "</span></td>");
            directory.append("</tr>");
          }
          else
          {
            if (colCount == 4)
            {
              directory.append("</tr>");
              colCount = 0;
            }
          }
        } // for
        
        if (aView.equalsIgnoreCase("38"))
        {
          while (colCount != 0)
          {
            colCount++;
            directory.append("<td width=\"25%\" onMouseOver=\"this.className='td_highlight'\" onMouseOut=\"this.className='td_even'\">&nbsp;</td>");
            
            if (colCount == 4)
            {
              directory.append("</tr>");
              colCount = 0;
            }
          }
        }
        
        if (!pagination.toString().equals(""))
          directory.append(pagination.toString());
      }
    }
     
    // repeat the column headers below a non-empty listing
    if (objectCount > 0)
      directory.append(header.toString());

    directory.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
    
    if (aView.equalsIgnoreCase("38"))
      directory.append("<td colspan=4 align=\"right\">");
    else
      directory.append("<td colspan=5 align=\"right\">");
    directory.append("<span class=\"doob_tiny_text_grey\">" + MemoryUtils.formatSize(fileSizeTotal) + " - " + objectCount + " " + gS(R.string.objects, true, false) + " (" + fileCount + " " + gS(R.string.files, true, false) + ", " + dirCount + " " + gS(R.string.directories, true, false) + ")</span></td>");
    
    directory.append("</tr>");
    
    directory.append("</table>");
    directory.append("</td></tr></table>");
    
    StringBuilder current = new StringBuilder("");
    current.append("<table border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
    current.append("<tr>");
    
    String exploreStyle = "";
    String pictureStyle = "";
    String videoStyle = "";
    String musicStyle = "";
    
    String text = "";
    if (aMode.equalsIgnoreCase("28"))
    {
      pictureStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.pictures, true, false);
    }
    else if (aMode.equalsIgnoreCase("29"))
    {
      videoStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.videos, true, false);
    }
    else if (aMode.equalsIgnoreCase("30"))
    {
      musicStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.music, true, false);
    }
    else
      exploreStyle = getGradientStyle(mHeaderColor);
    
    String cameraStyle = "";
    if ((mDCIMCameraFile != null) && !nonExploreMode)
    {
      if (mDCIMCameraFile.getAbsolutePath().equalsIgnoreCase(aDir.getAbsolutePath()))
        cameraStyle = getGradientStyle(mHeaderColor);
    }
    
    current.append("<td style=\"white-space: nowrap;" + exploreStyle + "\"><a href=\"/?mode=27\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_folder.png\" alt=\"img\" title=\"" + gS(R.string.explore, true, false) + "\"></a></td>");
    if (mModesEnabled)
    {
      current.append("<td style=\"white-space: nowrap;" + pictureStyle + "\"><a href=\"/?mode=28&amp;view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_picture.png\" alt=\"img\" title=\"" + gS(R.string.pictures, true, false) + "\"></a></td>");
      current.append("<td style=\"white-space: nowrap;" + videoStyle + "\"><a href=\"/?mode=29&amp;view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_film.png\" alt=\"img\" title=\"" + gS(R.string.videos, true, false) + "\"></a></td>");
      current.append("<td style=\"white-space: nowrap;" + musicStyle + "\"><a href=\"/?mode=30\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_music.png\" alt=\"img\" title=\"" + gS(R.string.music, true, false) + "\"></a></td>");
      if (mDCIMCameraFile != null)
        current.append("<td style=\"white-space: nowrap;" + cameraStyle + "\"><a href=\"" + getWithoutRoot(mDCIMCameraFile) + "/?view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_camera.png\" alt=\"img\" title=\"" + gS(R.string.camera_mode, true, false) + "\"></a></td>");
    }
    current.append("<td style=\"white-space: nowrap;\" width=\"100%\"><span class=\"doob_large_text\"><span class=\"doob_link_file\">");
    current.append("<ul id=\"breadcrumbs\">");
    
    if (nonExploreMode && !aMode.equalsIgnoreCase("31"))
      current.append("<li>" + text + "</li>");
    else
    {
      if (aEnableLinks)
        current.append("<li><a href=\"/?homedir=/\">/</a></li>");
      else
        current.append("<li>/</li>");
      
      StringTokenizer tokens = new StringTokenizer(StringEscapeUtils.escapeHtml(mExtMemory), "/", false);
      String dirLink = "";
      
      while(tokens.hasMoreTokens())
      {
        String token = (String)tokens.nextToken();
        dirLink += "/" + token;
        if (aEnableLinks)
          current.append("<li><a href=\"/?homedir=" + dirLink + "\">" + token + "/</a></li>");
        else
          current.append("<li>" + token + "/</li>");
      }
      
      tokens = new StringTokenizer(StringEscapeUtils.escapeHtml(aCurDir), "/", false);
      dirLink = "";
      
      while(tokens.hasMoreTokens())
      {
        String token = (String)tokens.nextToken();
        dirLink += token + "/";
        if (aEnableLinks)
          current.append("<li><a href=\"" + getRedirectLocation(dirLink, "") + "\">" + token + "/</a></li>");
        else
          current.append("<li>" + token + "/</li>");
      }
      if (aMode.equalsIgnoreCase("31"))
        current.append("<li>\"" + StringEscapeUtils.escapeHtml(aSearch) + "\" (" + searchResults + ")" + "</li>");
    }
    current.append("</ul>");
    current.append("</span></span></td>");
    
    if (mSearchEnabled && (!nonExploreMode || aMode.equalsIgnoreCase("31")))
    {
      current.append("<td align=\"right\" style=\"white-space: nowrap;\">");
      current.append("<form onSubmit=\"return setSearchFiles();\" name=\"searchFiles\" style=\"margin: 0px; padding: 0px;\" ");
      current.append("action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"GET\">");
      current.append("<input type=\"hidden\" name=\"mode\" value=\"31\">");
      current.append("<input type=\"text\" name=\"search\" value=\"" + StringEscapeUtils.escapeHtml(aSearch) + "\">&nbsp;");
      current.append("<input type=\"image\" style=\"vertical-align:middle; border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_search.png\" alt=\"img\" title=\"" + gS(R.string.search, true, false) + "\">");
      current.append("</form>");
      current.append("</td>");
    }
    current.append("</tr>");
    
    current.append("</table>");
    
    StringBuilder stats = new StringBuilder("");
    if (!nonExploreMode && !aView.equalsIgnoreCase("38")) 
    {
      stats.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"380\"><tr><td>");
      stats.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
      
      stats.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
      stats.append("<td colspan=2 style=\"white-space: nowrap;\"><span class=\"doob_small_text_bold\">" + gS(R.string.stats_and_actions, true, false) + "</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.space, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\">");
      
      // the progress image is shifted by its background position to show the used share
      float used = (float)MemoryUtils.getTotalExternalMemorySize() - MemoryUtils.getAvailableExternalMemorySize();
      float storage = (used / MemoryUtils.getTotalExternalMemorySize()) * 100;
      int pos = 0 - (int)(1.23F * (100 - storage));
      text = "Ext.: " + MemoryUtils.formatSize(MemoryUtils.getAvailableExternalMemorySize()) + " / " + MemoryUtils.formatSize(MemoryUtils.getTotalExternalMemorySize());
      stats.append("<img src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle; background-position: " + pos + "px 0pt;\" alt=\"img\" title=\"" + text + "\"><br><span class=\"doob_tiny_text\">" + text + "</span>"); 
      
      used = (float)MemoryUtils.getTotalInternalMemorySize() - MemoryUtils.getAvailableInternalMemorySize();
      storage = (used / MemoryUtils.getTotalInternalMemorySize()) * 100;
      pos = 0 - (int)(1.23F * (100 - storage));
      text = "Int.: " + MemoryUtils.formatSize(MemoryUtils.getAvailableInternalMemorySize()) + " / " + MemoryUtils.formatSize(MemoryUtils.getTotalInternalMemorySize());
      stats.append("<br><img src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle; background-position: " + pos + "px 0pt;\" alt=\"img\" title=\"" + text + "\"><br><span class=\"doob_tiny_text\">" + text + "</span>"); 
      stats.append("</td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.battery, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\"><img id='doob_batt' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle\" alt=\"img\"><br><span class=\"doob_tiny_text\" id=\"doob_batt_remaining\">&nbsp;</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.wifi_strength, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\"><img id='doob_wifi' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle\" alt=\"img\"><br><span class=\"doob_tiny_text\" id=\"doob_wifi_strength\">&nbsp;</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.actions_2, true, false) + "</span></td>");

      String mediaOrder = "";
      if (!aOrder.equalsIgnoreCase(""))
        mediaOrder = "&amp;order=" + StringEscapeUtils.escapeHtml(aOrder);
      String mediaButton = "?action=20" + mediaOrder;
      if (!hasMedia)
        mediaButton = "javascript:alert('" + gS(R.string.no_media, false, true) + "')";
        
      String galleryButton = "javascript:$.prettyPhoto.open([" + picturePaths + "],[" + pictureTitles + "],[" + pictureDescs + "]);";
      if (picturePaths.equalsIgnoreCase(""))
        galleryButton = "javascript:alert('" + gS(R.string.no_pictures, false, true) + "')";

      stats.append("<td align=\"center\" style=\"white-space: nowrap;\">");
      stats.append("<div style=\"padding: 0px 0px\">");
      if (aIsPro)
        stats.append(getWideButton(gS(R.string.create_directory, true, false), "javascript:promptQuery(\"" + gS(R.string.enter_directory_name, false, true) + "\", \"" + gS(R.string.new_folder, false, false) + "\", \"?action=17" + aPersistantQuery + "\", \"name\", false)", "width: 100%", false));      
      else
        stats.append(getWideButton(gS(R.string.create_directory, true, false), aProURL, "width: 100%", true));                  
      stats.append(getLineDiv() + getWideButton(gS(R.string.stream_media, true, false), mediaButton, "width: 100%", true));
      stats.append(getLineDiv() + getWideButton(gS(R.string.slideshow, true, false), galleryButton, "width: 100%", true));      
      stats.append(getLineDiv() + getWideButton(gS(R.string.rescan_media, true, false), "javascript:sendRescanMediaRequest('x99_fentetor_rescan_media.xml');", "width: 100%", true));

      if (Integer.parseInt(Build.VERSION.SDK) >= 8)
      {
        if (hasNomediaFile)
          stats.append(getLineDiv() + getWideButton(gS(R.string.unhide_media, true, false), "javascript:alertAction(\"" + gS(R.string.unhiding_media, false, true) + " " + gS(R.string.may_take_several_minutes, false, true) + "\", \"?action=37" + aPersistantQuery + "\")", "width: 100%", false));      
        else
          stats.append(getLineDiv() + getWideButton(gS(R.string.hide_media, true, false), "javascript:alertAction(\"" + gS(R.string.hiding_media, false, true) + " " + gS(R.string.may_take_several_minutes, false, true) + "\", \"?action=36" + aPersistantQuery + "\")", "width: 100%", false));
      }
        
      stats.append("</div>");
      stats.append("</td>");
      stats.append("</tr>");
              
      stats.append("</table>");
      stats.append("</td></tr></table><br>");
    }

    StringBuilder upload = new StringBuilder("");
    if (!nonExploreMode && !aView.equalsIgnoreCase("38"))
    {
      upload.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"380\"><tr><td>");
      upload.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
      
      upload.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
      upload.append("<td style=\"white-space: nowrap;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td><span class=\"doob_small_text_bold\">" + gS(R.string.upload_a_file, true, false) + "&nbsp;</span><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_upload.png\" alt=\"img\" title=\"" + gS(R.string.upload, true, false) + "\"></td></tr></table></td>");
      upload.append("</tr>");
      
      upload.append("<tr>");
      upload.append("<td style=\"white-space: nowrap;\">");
      upload.append("<form name=\"uploadFile\" style=\"margin: 0px; padding: 0px;\" ");
      
      if (aIsPro)
        upload.append("action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"POST\">");
      else
        upload.append("action=\"" + aProURL + "\" enctype=\"multipart/form-data\" method=\"GET\">");
 
      upload.append("<span class=\"doob_small_text\">");
      if (mMultiSelectUpload)
      {
        upload.append("<div id=\"divSWFUploadUI\">");
        upload.append("<span id=\"spanButtonPlaceHolder\"></span>");
        upload.append("<span class=\"doob_small_text_bold\"><span class=\"doob_link_select_files\"><a href=\"#\">Select Files</a></span></span>");
        upload.append("<div id=\"fsUploadProgress\"></div>");
        if (aIsPro)
          upload.append("<br>" + getButton(gS(R.string.upload, true, false), "javascript:setOverwriteStartUpload('action', '6" + aPersistantQuery + "');", "", true));
        else
          upload.append("<br>" + getButton(gS(R.string.upload, true, false), "javascript:document.uploadFile.submit();", "", true));
        
        upload.append("<input type=\"checkbox\" name=\"overwriteSWF\">" + gS(R.string.overwrite, true, false));
        upload.append("</div>");
        upload.append("<div id=\"divAlternateContent\" style=\"display: none;\">");
      }
      upload.append("<input name=\"file\" type=\"file\" class=\"multi\" maxlength=\"500\" size=\"0\">");
      if (aIsPro)
        upload.append("<br><input type=\"submit\" value=\"" + gS(R.string.upload, true, false) + "\" onClick=\"setOverwrite('action', '6" + aPersistantQuery + "'); pollingProgressStart('x99_fentetor_progress.xml');\">");
      else
        upload.append("<br><input type=\"submit\" value=\"" + gS(R.string.upload, true, false) + "\">");
      upload.append("<input type=\"checkbox\" name=\"overwrite\">" + gS(R.string.overwrite, true, false));
      upload.append("&nbsp;&nbsp;&nbsp;<img id='doob_prog' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"visibility: hidden; vertical-align: middle\" alt=\"img\">");
      if (mMultiSelectUpload)
        upload.append("</div>");
      upload.append("</span></form></td>");      
      
      upload.append("</tr>");      
      upload.append("</table>");
      upload.append("</td></tr></table><br>");
    }

    StringBuilder layout = new StringBuilder("");

    layout.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"8\" width=\"100%\">");
    layout.append("<tr><td colspan=2 style=\"vertical-align:top;\">");
    layout.append(current.toString());
    layout.append("</td></tr>");
    layout.append("<tr><td width=\"100%\" style=\"vertical-align:top;\">");
    layout.append("<form name=\"multiSelect\" style=\"margin: 0px; padding: 0px;\" action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"POST\">");
    layout.append("<input type=\"hidden\" name=\"fileNames\" value=\"\">");
    layout.append(directory.toString() + "</form>");
    layout.append("</td>");

    if (!nonExploreMode && !aView.equalsIgnoreCase("38")) 
    {
      layout.append("<td style=\"vertical-align:top;\">");
      layout.append(stats.toString() + upload.toString() + getExtras(aDisChan, "http://social.example/pages/example-app"));
      layout.append("</td>");
    }
    layout.append("</tr></table><br>");
    
    return (layout.toString());
  }  
}
