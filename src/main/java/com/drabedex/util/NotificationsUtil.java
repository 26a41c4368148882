/*
 * Turns an exception from a network or API call into an on-screen Toast. The checks run in a fixed
 * order, from specific socket exceptions down to generic ones. Server error codes carried by
 * DrabedexError are mapped to string resources, and some codes show nothing.
 */
package com.drabedex.util;

import android.content.Context;
import android.widget.Toast;

import com.drabedex.R;
import com.drabedex.error.LocationException;
import com.drabedex.error.DrabedexError;
import com.drabedex.error.DrabedexException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class NotificationsUtil {

	private static final boolean DEBUG = false;
	private static final String TAG = "NotificationsUtil";

	/**
	 * SocketTimeoutException and SocketException are both IOException subtypes, so they must be
	 * tested before the IOException branch or they would get the generic no-network text.
	 */
	public static void ToastReasonForFailure(Context c, Exception e) {
		if (e instanceof SocketTimeoutException) {
			Toast.makeText(c, c.getString(R.string.request_time_over), Toast.LENGTH_SHORT).show();
		} 
		else if (e instanceof SocketException) {
			Toast.makeText(c, c.getString(R.string.no_server_response), Toast.LENGTH_SHORT).show();
		}
		else if (e instanceof IOException) {
			Toast.makeText(c, c.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
		else if (e instanceof LocationException) {
			// Shows the exception's own message rather than a resource string.
			Toast.makeText(c, e.getMessage(), Toast.LENGTH_SHORT).show();
		} 
		else if (e instanceof DrabedexError) {
			// -1 means no message was chosen. An unknown prefix or suffix leaves it unchanged, and
			// the final check then shows nothing.
			int resId = -1;
			String error = e.getMessage();
			// The limit of 2 splits only at the first underscore. "photo_invalid_image" becomes
			// "photo" and "invalid_image"; "username_min_length" becomes "username" and
			// "min_length".
			String errors[] = error.split("_", 2);

			if(errors[0].equals("username")) {
				if(errors[1].equals("required")) {
					// A required-field code returns at once with no Toast; the same holds for
					// password, email and dob below.
					return;
				} else if(errors[1].equals("invalid") || 
						errors[1].equals("min_length") || 
						errors[1].equals("max_length")) {
					resId = R.string.username_invalid;
				} else if(errors[1].equals("not_exist")) {
					resId = R.string.username_not_exist;
				} else if(errors[1].equals("exist")) {
					resId = R.string.username_exist;
				} else {
					resId = R.string.username_error;
				}	
			} 
			
			else if(errors[0].equals("password")) {
				if(errors[1].equals("required")) {
					return;
				} else if(errors[1].equals("min_length")) {
					resId = R.string.password_min_length;
				} else if(errors[1].equals("max_length")) {
					resId = R.string.password_max_length;
				} else {
					resId = R.string.password_error;
				}
			}

			else if(errors[0].equals("nickname")) {
				if(errors[1].equals("max_length")) {
					resId = R.string.nickname_max_length;
				} else if(errors[1].equals("exist")) {
					resId= R.string.nickname_exist;
				}
			}

			else if(errors[0].equals("phone")) {
				if(errors[1].equals("max_length")) {
					resId = R.string.phone_max_length;
				}
			}

			else if(errors[0].equals("email")) {
				if(errors[1].equals("required")) {
					return;
				} else if(errors[1].equals("invalid")) {
					resId = R.string.email_invalid;
				} else if(errors[1].equals("exist")) {
					resId = R.string.email_exist;
				}	
			} 

			else if(errors[0].equals("gender")) {
				if(errors[1].equals("required")) {
					// Both required and invalid map to the same gender message.
					resId = R.string.gender_invalid;
				} else if(errors[1].equals("invalid")) {
					resId = R.string.gender_invalid;
				}
			}

			else if(errors[0].equals("dob")) {
				if(errors[1].equals("required")) {
					return;
				} else if(errors[1].equals("invalid")) {
					resId = R.string.dob_invalid;
				}
			}

			else if(errors[0].equals("photo")) {
				if(errors[1].equals("invalid")) {
					resId = R.string.photo_invalid;
				} else if(errors[1].equals("missing")) {
					resId = R.string.photo_missing;
				} else if(errors[1].equals("empty")) {
					resId = R.string.photo_empty;
				} else if(errors[1].equals("invalid_image")) {
					resId = R.string.photo_invalid_image;
				}
			}

			else if(errors[0].equals("id")) {
				if(errors[1].equals("required")) {
					resId = R.string.id_required;
				} else if(errors[1].equals("invalid")) {
					resId = R.string.id_invalid;
				} else if(errors[1].equals("me")) {
					resId = R.string.id_me;
				} else if(errors[1].equals("not_exist")) {
					resId = R.string.id_not_exist;
				}
			}

			else if(errors[0].equals("op")) {
				if(errors[1].equals("invalid")) {
					resId = R.string.op_invalid;
				} else if(errors[1].equals("required")) {
					resId = R.string.op_required;
				}
			}

			else if(errors[0].equals("q")) {
				if(errors[1].equals("required")) {
					resId = R.string.q_required;
				}
			}

			// Generated resource ids are positive, so this check separates a chosen message from
			// the -1 value.
			if( resId >= 0 ) {
				Toast.makeText(c, c.getString(resId), Toast.LENGTH_SHORT).show();
			}
		} 
		else if (e instanceof DrabedexException) {
			String msg;
			// 0 and 1 are the values of Toast.LENGTH_SHORT and LENGTH_LONG. A null message gets
			// the generic text shown briefly, while a message from the exception stays on screen
			// longer.
			int duration = 0;
			if (e.getMessage() == null) {
				msg = c.getString(R.string.invalid_req);
			} else {
				msg = e.getMessage();
				duration = 1;
			}
			Toast.makeText(c, msg, duration).show();
		}
		else if( e instanceof DrabedexError ) {
			// already handled above
		}
		else {
			// Any other exception gets a numbered generic message: JSONException gets code 1, the
			// org.apache.http ParseException code 2, and everything else code 3.
			if( e instanceof JSONException ) {
				Toast.makeText(c, c.getString(R.string.error_code_1), Toast.LENGTH_SHORT).show();
			} else if( (Object) e instanceof ParseException ) {
				Toast.makeText(c, c.getString(R.string.error_code_2), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(c, c.getString(R.string.error_code_3), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
