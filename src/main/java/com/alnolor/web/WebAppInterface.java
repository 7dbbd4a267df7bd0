/*
 * Wraps a Context so callers can show a short Toast message through it.
 */
package com.alnolor.web;

import android.content.Context;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;
     /**
* 传入上下文环境
*/
    public WebAppInterface(Context c){
        mContext = c;
    }

    public void showToast(String toast){
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
