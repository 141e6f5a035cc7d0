package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.fitpix.R;

import app.edit.AbstractFrameProvider;

/**
 * The catalog's frames that have no numbered class, named by their place in FrameCatalog's list.
 * Each shows the thumbnail catalog_frame_<place> and, like the numbered frames, downloads its
 * image and mask by index; the index is 200000 + place, apart from the numbered frames' indexes.
 */
abstract class CatalogFrame extends AbstractFrameProvider {
    private final int place;
    private final int drawableId;

    CatalogFrame(Context context, int place, int drawableId) {
        super(context);
        this.place = place;
        this.drawableId = drawableId;
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(drawableId);
    }

    @Override
    public int getIndex() {
        return 200000 + place;
    }
}

class CatalogFrame0 extends CatalogFrame {
    CatalogFrame0(Context context) {
        super(context, 0, R.drawable.catalog_frame_0);
    }
}

class CatalogFrame1 extends CatalogFrame {
    CatalogFrame1(Context context) {
        super(context, 1, R.drawable.catalog_frame_1);
    }
}

class CatalogFrame3 extends CatalogFrame {
    CatalogFrame3(Context context) {
        super(context, 3, R.drawable.catalog_frame_3);
    }
}

class CatalogFrame4 extends CatalogFrame {
    CatalogFrame4(Context context) {
        super(context, 4, R.drawable.catalog_frame_4);
    }
}

class CatalogFrame5 extends CatalogFrame {
    CatalogFrame5(Context context) {
        super(context, 5, R.drawable.catalog_frame_5);
    }
}

class CatalogFrame6 extends CatalogFrame {
    CatalogFrame6(Context context) {
        super(context, 6, R.drawable.catalog_frame_6);
    }
}

class CatalogFrame7 extends CatalogFrame {
    CatalogFrame7(Context context) {
        super(context, 7, R.drawable.catalog_frame_7);
    }
}

class CatalogFrame8 extends CatalogFrame {
    CatalogFrame8(Context context) {
        super(context, 8, R.drawable.catalog_frame_8);
    }
}

class CatalogFrame9 extends CatalogFrame {
    CatalogFrame9(Context context) {
        super(context, 9, R.drawable.catalog_frame_9);
    }
}

class CatalogFrame10 extends CatalogFrame {
    CatalogFrame10(Context context) {
        super(context, 10, R.drawable.catalog_frame_10);
    }
}

class CatalogFrame11 extends CatalogFrame {
    CatalogFrame11(Context context) {
        super(context, 11, R.drawable.catalog_frame_11);
    }
}

class CatalogFrame12 extends CatalogFrame {
    CatalogFrame12(Context context) {
        super(context, 12, R.drawable.catalog_frame_12);
    }
}

class CatalogFrame13 extends CatalogFrame {
    CatalogFrame13(Context context) {
        super(context, 13, R.drawable.catalog_frame_13);
    }
}

class CatalogFrame14 extends CatalogFrame {
    CatalogFrame14(Context context) {
        super(context, 14, R.drawable.catalog_frame_14);
    }
}

class CatalogFrame15 extends CatalogFrame {
    CatalogFrame15(Context context) {
        super(context, 15, R.drawable.catalog_frame_15);
    }
}

class CatalogFrame16 extends CatalogFrame {
    CatalogFrame16(Context context) {
        super(context, 16, R.drawable.catalog_frame_16);
    }
}

class CatalogFrame17 extends CatalogFrame {
    CatalogFrame17(Context context) {
        super(context, 17, R.drawable.catalog_frame_17);
    }
}

class CatalogFrame19 extends CatalogFrame {
    CatalogFrame19(Context context) {
        super(context, 19, R.drawable.catalog_frame_19);
    }
}

class CatalogFrame20 extends CatalogFrame {
    CatalogFrame20(Context context) {
        super(context, 20, R.drawable.catalog_frame_20);
    }
}

class CatalogFrame21 extends CatalogFrame {
    CatalogFrame21(Context context) {
        super(context, 21, R.drawable.catalog_frame_21);
    }
}

class CatalogFrame23 extends CatalogFrame {
    CatalogFrame23(Context context) {
        super(context, 23, R.drawable.catalog_frame_23);
    }
}

class CatalogFrame29 extends CatalogFrame {
    CatalogFrame29(Context context) {
        super(context, 29, R.drawable.catalog_frame_29);
    }
}

class CatalogFrame30 extends CatalogFrame {
    CatalogFrame30(Context context) {
        super(context, 30, R.drawable.catalog_frame_30);
    }
}

class CatalogFrame31 extends CatalogFrame {
    CatalogFrame31(Context context) {
        super(context, 31, R.drawable.catalog_frame_31);
    }
}

class CatalogFrame32 extends CatalogFrame {
    CatalogFrame32(Context context) {
        super(context, 32, R.drawable.catalog_frame_32);
    }
}

class CatalogFrame33 extends CatalogFrame {
    CatalogFrame33(Context context) {
        super(context, 33, R.drawable.catalog_frame_33);
    }
}

class CatalogFrame34 extends CatalogFrame {
    CatalogFrame34(Context context) {
        super(context, 34, R.drawable.catalog_frame_34);
    }
}

class CatalogFrame37 extends CatalogFrame {
    CatalogFrame37(Context context) {
        super(context, 37, R.drawable.catalog_frame_37);
    }
}

class CatalogFrame38 extends CatalogFrame {
    CatalogFrame38(Context context) {
        super(context, 38, R.drawable.catalog_frame_38);
    }
}

class CatalogFrame42 extends CatalogFrame {
    CatalogFrame42(Context context) {
        super(context, 42, R.drawable.catalog_frame_42);
    }
}

class CatalogFrame44 extends CatalogFrame {
    CatalogFrame44(Context context) {
        super(context, 44, R.drawable.catalog_frame_44);
    }
}

class CatalogFrame45 extends CatalogFrame {
    CatalogFrame45(Context context) {
        super(context, 45, R.drawable.catalog_frame_45);
    }
}

class CatalogFrame46 extends CatalogFrame {
    CatalogFrame46(Context context) {
        super(context, 46, R.drawable.catalog_frame_46);
    }
}

class CatalogFrame47 extends CatalogFrame {
    CatalogFrame47(Context context) {
        super(context, 47, R.drawable.catalog_frame_47);
    }
}

class CatalogFrame50 extends CatalogFrame {
    CatalogFrame50(Context context) {
        super(context, 50, R.drawable.catalog_frame_50);
    }
}

class CatalogFrame55 extends CatalogFrame {
    CatalogFrame55(Context context) {
        super(context, 55, R.drawable.catalog_frame_55);
    }
}

class CatalogFrame61 extends CatalogFrame {
    CatalogFrame61(Context context) {
        super(context, 61, R.drawable.catalog_frame_61);
    }
}

class CatalogFrame62 extends CatalogFrame {
    CatalogFrame62(Context context) {
        super(context, 62, R.drawable.catalog_frame_62);
    }
}

class CatalogFrame64 extends CatalogFrame {
    CatalogFrame64(Context context) {
        super(context, 64, R.drawable.catalog_frame_64);
    }
}

class CatalogFrame65 extends CatalogFrame {
    CatalogFrame65(Context context) {
        super(context, 65, R.drawable.catalog_frame_65);
    }
}

class CatalogFrame66 extends CatalogFrame {
    CatalogFrame66(Context context) {
        super(context, 66, R.drawable.catalog_frame_66);
    }
}

class CatalogFrame67 extends CatalogFrame {
    CatalogFrame67(Context context) {
        super(context, 67, R.drawable.catalog_frame_67);
    }
}

class CatalogFrame69 extends CatalogFrame {
    CatalogFrame69(Context context) {
        super(context, 69, R.drawable.catalog_frame_69);
    }
}

class CatalogFrame70 extends CatalogFrame {
    CatalogFrame70(Context context) {
        super(context, 70, R.drawable.catalog_frame_70);
    }
}

class CatalogFrame71 extends CatalogFrame {
    CatalogFrame71(Context context) {
        super(context, 71, R.drawable.catalog_frame_71);
    }
}

class CatalogFrame72 extends CatalogFrame {
    CatalogFrame72(Context context) {
        super(context, 72, R.drawable.catalog_frame_72);
    }
}

class CatalogFrame77 extends CatalogFrame {
    CatalogFrame77(Context context) {
        super(context, 77, R.drawable.catalog_frame_77);
    }
}

class CatalogFrame78 extends CatalogFrame {
    CatalogFrame78(Context context) {
        super(context, 78, R.drawable.catalog_frame_78);
    }
}

class CatalogFrame80 extends CatalogFrame {
    CatalogFrame80(Context context) {
        super(context, 80, R.drawable.catalog_frame_80);
    }
}

class CatalogFrame81 extends CatalogFrame {
    CatalogFrame81(Context context) {
        super(context, 81, R.drawable.catalog_frame_81);
    }
}

class CatalogFrame82 extends CatalogFrame {
    CatalogFrame82(Context context) {
        super(context, 82, R.drawable.catalog_frame_82);
    }
}

class CatalogFrame83 extends CatalogFrame {
    CatalogFrame83(Context context) {
        super(context, 83, R.drawable.catalog_frame_83);
    }
}

class CatalogFrame84 extends CatalogFrame {
    CatalogFrame84(Context context) {
        super(context, 84, R.drawable.catalog_frame_84);
    }
}

class CatalogFrame86 extends CatalogFrame {
    CatalogFrame86(Context context) {
        super(context, 86, R.drawable.catalog_frame_86);
    }
}
