package com.dralavia.beautyselfiecamera;

/**
 * The beautify editor.
 */
public class BeautyCameraActivity extends BaseActivity {
}
