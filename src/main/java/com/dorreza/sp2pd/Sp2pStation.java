package com.dorreza.sp2pd;

import android.graphics.Bitmap;

public class Sp2pStation {
    static int colour = 0;
    String name = null;
    String description;
    String showsong;
    Bitmap icon = null;
    int fileid_crc; // icon changes are detected by crc
}
