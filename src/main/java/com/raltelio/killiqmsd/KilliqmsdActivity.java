package com.raltelio.killiqmsd;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class KilliqmsdActivity extends Activity {
	
    private TextView resultText;
    private TextView iqKillText;
    private RadioButton checkTerm;
    
    /*
     * This method loops through the running processes in the system to determine whether or not iqmsd is currently active
     */
    private static boolean isProcessRunning() {
        try {
            // Get current list of processes running on the system
        	Process p = Runtime.getRuntime().exec("/system/bin/ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));   
            char[] buf = new char[4096];
            StringBuffer string = new StringBuffer();
             
            // Store list of running processes in the string string
            while (true) {
              // read returns -1 at the end of the ps output, which ends the loop.
              int num_chars_read = in.read(buf);              
              if (num_chars_read > 0) {
                string.append(buf, 0, num_chars_read);
              } else {
                break;
              }
            }    
            in.close();
            // Wait only after the output has been read to the end, so a long listing cannot fill
            // the pipe and stall ps before it exits.
            p.waitFor();
           
            // Look for iqmsd in the list of running processes
            return string.toString().contains("/iqmsd") || string.toString().contains(" iqmsd");
        
        } catch(IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
        	throw new RuntimeException(e);
        }
    }
    
    /*
     * It is used to determine whether or not iqmsd is running.  It determines
     * if a kill is to be done and if so, calls the method KillCIQ().  
     * 
     */
    public void CIQChk(View btnCIQChk) {
   	 
    	// A kill is attempted only when iqmsd is running and the CheckTerm button is checked.
    	if (isProcessRunning())
    	{
    		if (checkTerm.isChecked())
    			// su may wait for the user, so the kill runs off the UI thread.
    			new Thread(() -> KillCIQ(btnCIQChk)).start();
    		else
    		{
    			resultText.setText(R.string.CIQ_ACTIVE);
    			resultText.setTextColor(Color.RED);
    		}	
    	}
    	else
    	{
			resultText.setText("Carrier IQ process (iqmsd) not active.  No further action to be taken.  You may exit this application.");
			resultText.setTextColor(Color.GREEN);
    	}	
	}
    
    /*
     * It is used to deactivate iqmsd through su.  If it fails, it displays an
     * appropriate message.
     * 
     */
    public void KillCIQ(View btnKILLCIQ) {

		boolean CIQKilled;
		
		try {
			
			// First, ask for root privileges
			Process p;
			try
			{
				// Without an su binary, exec throws here, and this path shows its own message.
				p = Runtime.getRuntime().exec("su");
			}
			catch (IOException ioex)
			{	
				runOnUiThread(() -> {
					resultText.setText(R.string.CIQ_ACTIVE_NO_SU);
					resultText.setTextColor(Color.RED);
				});
				return;
			}
			DataOutputStream ds = new DataOutputStream(p.getOutputStream());
			
			// Clear the service.iq.active property
			ds.writeBytes("/system/bin/setprop service.iq.active 0\n");
			
			// End the su shell
			ds.writeBytes("exit\n");  
			// Flush before waiting, so su receives the commands and the exit line; otherwise su
			// keeps waiting for input and waitFor blocks.
			ds.flush();
			
			// exitValue is only available once the process has ended, so this wait must come
			// first.
			p.waitFor();
			
			// An exit value of 255 means su failed; otherwise the process must no longer be running
			CIQKilled = (p.exitValue() != 255) && (!isProcessRunning());
			p.destroy();
		
			// Success needs su to have run and a fresh ps listing to show no iqmsd.
			runOnUiThread(() -> {
				if (CIQKilled)
				{
					iqKillText.setText(R.string.CIQ_DEACTIVATED);
					resultText.setText(R.string.CIQ_NOT_ACTIVE);
					resultText.setTextColor(Color.GREEN);
				}
				else
				{
					resultText.setText(R.string.CIQ_ACTIVE_SU_ISSUE);
					resultText.setTextColor(Color.RED);
					return;
				}                 
			});
		} catch(IOException e) {
			
			runOnUiThread(() -> {
				resultText.setText(R.string.CIQ_ACTIVE_SU_ISSUE);
				resultText.setTextColor(Color.RED);
			});
			
		} catch (InterruptedException e) {
        	throw new RuntimeException(e);
        }
		
	}
    
    /*
     * It is used to close the application.
     * 
     */
    public void OnClickAppExit(View btnExit) {
    	finish();
    }
    
    /*
     * This method is called by Android when loading the main layout.  It assigns the text
     * views and radio button that will be modified as applicable by the above methods.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The click handlers use these views, so they rely on onCreate having run first.
        resultText = findViewById(R.id.resultText);
        iqKillText = findViewById(R.id.iqKillText);
        checkTerm= findViewById(R.id.CheckTerm);
    }
}
