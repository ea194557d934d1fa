package nextapp.websharing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;


public class AboutActivity extends Activity {
    
    /**
     * Shared license strings are reused across the addLibrary calls, so libraries under the same
     * terms show identical text.
     */
    private static final String APACHE_LICENSE = "Apache License";
    private static final String BSD_LICENSE = "BSD License";
    private static final String GPL_COMMERICAL = "GPL with provision for commercial use";
    private static final String MIT_LICENSE = "MIT License";
    private static final String MOZILLA_PUBLIC_LICENSE = "Mozilla Public License";
    private static final String PUBLIC_DOMAIN = "Public Domain";

    /**
     * Set in onCreate and read by addLibrary; it is null until the credits table is built.
     */
    private InfoTable contribTable;

    /**
     * One credits row: a small white caption followed by its value, placed side by side by
     * LinearLayout's default horizontal orientation.
     */
    private static class ItemLabel extends LinearLayout {
        public ItemLabel(Context context, String label, String content) {
            super(context);
            int px10 = LayoutUtil.spToPx(context, 10);
            TextView labelText = new TextView(context);
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
            // The right margin is half of the 10sp value in pixels, using integer division; for
            // example, px10 = 15 gives a 7px gap between caption and value.
            layoutParams.setMargins(0, 0, px10 / 2, 0);
            labelText.setLayoutParams(layoutParams);
            labelText.setText(label);
            // Only the caption is sized to 10sp and colored white; the content TextView keeps its
            // default styling.
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            labelText.setTextColor(Color.WHITE);
            addView(labelText);
            
            TextView contentText = new TextView(context);
            contentText.setText(content);
            addView(contentText);
        }
    }
    
    /**
     * Appends one library entry: a subheader with its name, then four rows in fixed order (site,
     * developer, license, purpose). Each row passes null as the item label because the ItemLabel
     * view carries its own caption.
     */
    private void addLibrary(String libraryName, String developer, String libraryUrl, String license, String purpose) {
        contribTable.addSubheader(libraryName);
        contribTable.addItem(null, new ItemLabel(this, "SITE:", libraryUrl));
        contribTable.addItem(null, new ItemLabel(this, "DEVELOPER:", developer));
        contribTable.addItem(null, new ItemLabel(this, "LICENSE:", license));
        contribTable.addItem(null, new ItemLabel(this, "PURPOSE:", purpose));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // 10sp is converted to pixels once and reused as the top margin above each table.
        int px10 = LayoutUtil.spToPx(this, 10);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        
        InfoTable aboutTable = new InfoTable(this);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = px10;
        aboutTable.setLayoutParams(layoutParams);
        contentLayout.addView(aboutTable);
        
        aboutTable.addHeader("About The Product");
        String edition = "Standard Edition";
        aboutTable.addTextItem("Edition:", edition);
        
        // Reads the version of this app's own package; flag 0 requests no extra package details.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            aboutTable.addTextItem("Version:", packageInfo.versionName);
            aboutTable.addTextItem("Version id:", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            aboutTable.addTextItem("Version:", "Invalid version information");
        }

        aboutTable.addTextItem(null, "Copyright 2009-2013 Sample Soft, Inc.");
        
        contribTable = new InfoTable(this);
        // Layout parameters are fetched again for the second table and given the same top margin,
        // instead of reusing the first table's object.
        layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = px10;
        contribTable.setLayoutParams(layoutParams);
        contentLayout.addView(contribTable);
        
        contribTable.addHeader("Software Libraries");
        contribTable.addTextItem(null, "The developers would like to thank the " +
            "contributors to the following open source or public domain libraries " + 
            "which may be used within this product:");

        // Entries appear in the order of these calls; each adds a subheader plus four rows to
        // contribTable.
        addLibrary("Android Platform", "Open Handset Alliance / Google, Inc.", "http://android.com", 
                APACHE_LICENSE, "Mobile Platform");
        addLibrary("Apache Tomcat", "Apache Software Foundation", "http://tomcat.apache.org", 
                APACHE_LICENSE, "Reference WebDAV Implementation");
        addLibrary("Base64Coder", "Jonas Lindqvist", "http://www.lindqvist.example",
                APACHE_LICENSE, "Base64 Codec");
        addLibrary("Commons File Upload", "Apache Software Foundation", "http://commons.apache.org/fileupload",
                APACHE_LICENSE, "Server File Upload Processor");
        addLibrary("Commons IO", "Apache Software Foundation", "http://commons.apache.org/io",
                APACHE_LICENSE, "Server File Upload Processor Supporting Library");
        addLibrary("Echo3", "Sample Soft, Inc.", "http://echo.samplesoft.example", 
                MOZILLA_PUBLIC_LICENSE, "Web User Interface Framework");
        addLibrary("Echo3 Extras", "Sample Soft, Inc.", "http://echo.samplesoft.example/site/echo3/addons/extras",
                MOZILLA_PUBLIC_LICENSE, "User Interface Components");
        addLibrary("Echo3 File Transfer Library", "Sample Soft, Inc.", "http://echo.samplesoft.example/site/echo3/addons/ftl",
                MOZILLA_PUBLIC_LICENSE, "User Interface Components");
        addLibrary("Flowplayer", "Flowplayer Ltd.", "http://flowplayer.org", 
                GPL_COMMERICAL, "Media Playback");
        addLibrary("Informagen Echo3 Components", "Informagen, Inc.", "http://informagen.org/Echo/",
                MIT_LICENSE, "User Interface Components");
        addLibrary("Jetty WebServer", "Mort Bay Consulting", "http://www.mortbay.org",
                APACHE_LICENSE, "Web Server and Servlet Container");
        addLibrary("jsSHA", "Martin Howe", "http://jssha.sourceforge.net/",
                BSD_LICENSE, "JavaScript SHA (Secure Hash Algorithm) Implementation");
        addLibrary("PublicDomainPictures.net", "PublicDomainPictures.net", "http://publicdomainpictures.net", 
                PUBLIC_DOMAIN, "Background Images");
        addLibrary("SoundManager 2", "soundbridge-author.example", "http://www.soundbridge-author.example/projects/soundmanager2",
                BSD_LICENSE, "JavaScript-Flash Sound Bridge");
        addLibrary("SWFUpload", "swfupload.org", "http://www.swfupload.org", 
                MIT_LICENSE, "Multiple File Upload Control");
        addLibrary("Tango Base Icon Theme", "Tango Desktop Project", "http://tango.freedesktop.org", 
                PUBLIC_DOMAIN, "Icons");
    }
}
