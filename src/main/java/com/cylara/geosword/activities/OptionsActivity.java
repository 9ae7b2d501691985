/*
 * Options screen with no behavior beyond StandardGameMenuActivity.
 */
package com.cylara.geosword.activities;

import com.cylara.geosword.common.StandardGameMenuActivity;

public class OptionsActivity extends StandardGameMenuActivity {
	
}
