/*
 * Runs a DiagnosticsProcess on a background thread and shows its progress as a live log. onCreate
 * builds a scrolling InfoTable and calls start, which creates a Handler on the UI thread and a
 * DiagnosticsOutput. Each output method posts a Runnable that appends a plain-text line to lines
 * and adds a matching view to logTable. The worker thread runs DiagnosticsProcess against that
 * output and, when process.start() returns, posts showResults, which paints a gateway, server,
 * cellular, internet or OK verdict and enables the Send button. Send shares the collected lines as
 * plain text through an ACTION_SEND intent.
 */
package nextapp.websharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


public class DiagnosticsActivity extends Activity {
    
    /**
     * Opaque ARGB colors for the verdict banner and the OK, FAIL and SKIP badges; text on them is
     * drawn in COLOR_INDICATOR_FOREGROUND.
     */
    private static final int COLOR_FAIL = 0xff7f2f2f;
    private static final int COLOR_INDICATOR_FOREGROUND = 0xffffffff;
    private static final int COLOR_OK = 0xff2f7f2f;
    private static final int COLOR_SKIP = 0xff7f4f2f;

    /**
     * Plain-text copy of every log row, in display order. It is only touched from Runnables posted
     * to the UI-thread Handler and from the Send click, so it needs no locking.
     */
    private List<String> lines = new ArrayList<String>();
    private LinearLayout mainLayout;
    private InfoTable logTable;
    private ScrollView scrollView;
    /**
     * Target passed to DiagnosticsProcess; it stays null when the launching Intent has no extras.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);
        // Send stays disabled until showResults runs, so the shared report is built only after the
        // run has finished.
        findViewById(R.id.send).setEnabled(false);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }
        
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.content_container);
        // Scrolling to the bottom after every layout pass keeps the newest log row in view as rows
        // are added.
        scrollView = new ScrollView(this) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                fullScroll(FOCUS_DOWN);
            }
        };
        contentContainer.addView(scrollView);
        
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mainLayout);
        
        logTable = new InfoTable(this);
        logTable.setLayoutParams(LayoutUtil.linear(true, false));
        mainLayout.addView(logTable);
        
        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSendMessage();
            }
        });
        
        start();
    }
    
    /**
     * Only records text for sharing; each caller adds the on-screen row separately.
     */
    private void logLine(String line) {
        lines.add(line);
    }
    
    /**
     * Joins the recorded lines with a newline after each one, so ["A", "B"] becomes "A\nB\n". The
     * text is then handed to whatever app accepts a plain-text ACTION_SEND.
     */
    private void doSendMessage() {
        StringBuffer message = new StringBuffer();
        for (String line : lines) {
            message.append(line);
            message.append("\n");
        }
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        intent.setType("text/plain");
        startActivity(intent);
    }

    private void start() {
        // Created here on the UI thread, so every Runnable the worker posts to it runs on the UI
        // thread, where views may be changed.
        final Handler handler = new Handler();
        
        DiagnosticsOutput out = new DiagnosticsOutput() {
            
            // Builds a badge row: a bold colored label followed by the message text. The label has
            // 3sp in pixels as its top and bottom margins, three times that value on the right,
            // and 10sp side padding.
            private View createIndicator(String indicatorText, int indicatorColor, String text) {
                LinearLayout layout = new LinearLayout(DiagnosticsActivity.this);
                
                TextView indicator = new TextView(DiagnosticsActivity.this);
                indicator.setTextColor(COLOR_INDICATOR_FOREGROUND);
                indicator.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
                int px = LayoutUtil.spToPx(DiagnosticsActivity.this, 3);
                layoutParams.setMargins(0, px, px * 3, px);
                indicator.setLayoutParams(layoutParams);
                px = LayoutUtil.spToPx(DiagnosticsActivity.this, 10);
                indicator.setPadding(px, 0, px, 0);
                indicator.setText(indicatorText);
                indicator.setBackgroundColor(indicatorColor);
                layout.addView(indicator);
                
                TextView message = new TextView(DiagnosticsActivity.this);
                message.setText(text);
                layout.addView(message);
                
                return layout;
            }
            
            @Override
            public void printHeader(final String text) {
                // Each print method captures its final arguments in a posted Runnable, so the
                // worker never touches views directly. Text and view are added in the same
                // Runnable, which keeps lines and logTable in the same order.
                handler.post(new Runnable() {
                    public void run() {
                        logLine("*** " + text + " ***");
                        logTable.addHeader(text);
                    }
                });
            }

            @Override
            public void printSubheader(final String text) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("--- " + text);
                        logTable.addSubheader(text);
                    }
                });
            }

            @Override
            public void printInfo(final String text) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(text);
                        logTable.addTextItem(null, text);
                    }
                });
            }
            
            @Override
            public void printTestHeader(final String testName) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(testName);
                        logTable.addSubheader(testName);
                    }
                });
            }

            @Override
            public void printTestResult(final boolean success, final String result) {
                handler.post(new Runnable() {
                    public void run() {
                        // For example, success false with result "Ping" logs "[FAIL] Ping" and
                        // adds a FAIL badge in COLOR_FAIL.
                        logLine("[" + (success ? "OK" : "FAIL") + "] " + result);
                        logTable.addView(createIndicator((success ? "OK" : "FAIL"), 
                                (success ? COLOR_OK : COLOR_FAIL), result));
                    }
                });
            }
                        
            @Override
            public void printTestSkip(final String description) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("[SKIP] " + description);
                        logTable.addView(createIndicator("SKIP", COLOR_SKIP, description));
                    }
                });
            }
            
            @Override
            public void printProperty(final String name, final String value) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(name + ": " + value);
                        logTable.addTextItem(name, value);
                    }
                });
            }

            // Converts the value with String.valueOf and delegates; for example, ("Count", 3) logs
            // "Count: 3".
            @Override
            public void printProperty(final String name, final int value) {
                printProperty(name, String.valueOf(value));
            }
    
            @Override
            public void printProperty(final String name, final boolean value) {
                printProperty(name, String.valueOf(value));
            }
            
            // One post logs the failure once and adds its FAIL row.
            @Override
            public void printException(final String message, final Throwable t) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("[FAIL] " + message + ": " + String.valueOf(t));
                        logTable.addView(createIndicator("FAIL", COLOR_FAIL, message + ": " + t));
                    }
                });
            }
        };
       
        // Runs on the worker thread. process.start() is called there, and showResults is posted
        // only after it returns. Because the Handler runs posts in order, the verdict lands after
        // every row the process posted before returning.
        Runnable diagRunnable = new Runnable() {

            @Override
            public void run() {
                final DiagnosticsProcess process = new DiagnosticsProcess(DiagnosticsActivity.this, out, url);
                process.start();
                
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showResults(process);
                    }
                });
            }
        };
        
        Thread diagThread = new Thread(diagRunnable);
        diagThread.start();
    }
    
    /**
     * Runs on the UI thread after the worker finishes: it retitles the screen, enables Send and
     * appends a padded banner 10sp below the log.
     */
    private void showResults(DiagnosticsProcess process) {
        int px5 = LayoutUtil.spToPx(DiagnosticsActivity.this, 5);
        int px10 = LayoutUtil.spToPx(DiagnosticsActivity.this, 10);
        TextView activityTitleText = (TextView) findViewById(R.id.activity_title_text);
        activityTitleText.setText(R.string.diag_title_complete);
        findViewById(R.id.send).setEnabled(true);
        
        LinearLayout resultLayout = new LinearLayout(this);
        resultLayout.setPadding(px5, px5, px5, px5);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        layoutParams.setMargins(0, px10, 0, 0);
        resultLayout.setLayoutParams(layoutParams);
        mainLayout.addView(resultLayout);
        
        TextView resultText = new TextView(this);
        resultText.setTextColor(COLOR_INDICATOR_FOREGROUND);
        // Checks are ordered gateway, server, cellular, internet, and the first true one decides
        // the message. For example, a run reporting both server and internet failures shows only
        // the server message. The OK text and color appear only when all four are false.
        if (process.isFailureGateway()) {
            resultText.setText(R.string.diag_result_fail_gateway);
            resultLayout.setBackgroundColor(COLOR_FAIL);
        } else if (process.isFailureServer()) {
            resultText.setText(R.string.diag_result_fail_server);
            resultLayout.setBackgroundColor(COLOR_FAIL);
        } else if (process.isFailureCellular()) {
            resultText.setText(R.string.diag_result_fail_cellular);
            resultLayout.setBackgroundColor(COLOR_FAIL);
        } else if (process.isFailureInternet()) {
            resultText.setText(R.string.diag_result_fail_internet);
            resultLayout.setBackgroundColor(COLOR_FAIL);
        } else {
            resultText.setText(R.string.diag_result_ok);
            resultLayout.setBackgroundColor(COLOR_OK);
        }
        resultLayout.addView(resultText);
    }
}
