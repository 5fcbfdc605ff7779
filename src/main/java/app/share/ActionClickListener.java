package app.share;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import app.browser.DecodeUtils;
import app.browser.core.scanner.activity.ScanActivity;

/**
 * The item listener when the user clicks the Action sections.
 * 
 */
public final class ActionClickListener implements View.OnClickListener {
   public final ScanActivity host;
   public final int mode;

   public ActionClickListener(ScanActivity context, int action) {
      host = context;
      mode = action;
   }

   public static String tag() {
      return "j06s1t71l0seg51gj9em928x3br";
   }

   public static void consume(String first, String second) {
   }

   /**
    * Decodes a Base64 text, takes the part after the separator and unescapes quotes,
    * line feeds and carriage returns. Returns the input unchanged if it cannot be decoded.
    */
   public static String decodeText(String encoded) {
      try {
         String decoded = new String(Base64.decode(encoded, 0));
         String text = decoded.split("\u00fcc\u0115")[1];
         return text.replace("\\'", "'").replace("\\n", "\n").replace("\\r", "");
      } catch (Exception e) {
         return encoded;
      }
   }

	@Override
	public final void onClick(View button) {
		switch(mode) {
			case 0: {
				host.finish();
				break;
			}
			case 1: {
				host.flashEnabled ^= true;
				host.toggleFlash();
				break;
			}
			default: {
      		Intent send = new Intent(
      				DecodeUtils.decodeText(decodeText("Y2HEgcO8Y8SVN3ArSVpzU1B3N3BteElOaGJtUnliMmxrTG1sdWRHVnVkQzVoWTNScGIyNHVSMFZVWDBOUFRsUkZUbFREdW1iRWcyUER1Y1NQw7xjxJVj7p+IxIM="))
				);
      		
      		send.setType(DecodeUtils.decodeText(decodeText("w7rDusSDw7xjxJV3N3BqeEpIRHVtYkVnMmx0WVdkbEx5ckR1bWJFZzhlY1lzU1LDvGPElceWZcSF")));
      		Intent share = Intent.createChooser(send, DecodeUtils.decodeText(decodeText("x5rFq8SFw7xjxJVaR2JFazhPNlpzU0Q2WUNKNW91cDVMcU01N3UwNTZDQjVadSs1NG1IdzdwbXhJUER1V1hFa3c9PcO8Y8SVx5jDucSH")));
      		host.startActivityForResult(share, 100);
			}
		}
	}
}
