// Stand-in for the uni-app runtime (no registry serves it): the page's instance, with the app's Context
// and the app-relative paths that a page uses.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context){
        this.context = context;
    }

    public Context getContext(){
        return context;
    }

    public Uri rewriteUri(Uri uri, String type){ //_doc/...指向应用的files目录
        String path = uri.toString();
        return path.startsWith("_doc/") ? Uri.fromFile(new File(context.getFilesDir(), path.substring(5))) : uri;
    }
}
