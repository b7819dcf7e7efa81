/*
 * Shows the maintenance layout and nothing else; LaunchActivity opens it when the
 * server-maintenance dialog is confirmed.
 */
package com.lanmenex.marchenNocturneX;

import android.app.Activity;
import android.os.Bundle;

public class MaintainActivity extends Activity {

        /**
         * 当activity被创建时被调用
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.maintain_activity);

        }
}
