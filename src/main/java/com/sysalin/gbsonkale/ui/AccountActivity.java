package com.sysalin.gbsonkale.ui;

import android.app.Activity;

public class AccountActivity extends Activity {
}
