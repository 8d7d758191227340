package com.galrerel.android.percentoff;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int AddLineButton=0x7f050003;
        public static final int Button01=0x7f05000d;
        public static final int ClearButton=0x7f050014;
        public static final int LineItemScroll=0x7f050007;
        public static final int MainLayout=0x7f050000;
        public static final int MainLayoutLineItemTable=0x7f050008;
        public static final int MainLayoutPercentOffLine=0x7f050004;
        public static final int MainLayoutPriceLine=0x7f050001;
        public static final int MainLayoutSubtotalLin=0x7f050013;
        public static final int MainLayoutWithTaxLine=0x7f050017;
        public static final int PercentOffLabel=0x7f050006;
        public static final int PriceEdit=0x7f050002;
        public static final int ReducedPrice=0x7f050016;
        public static final int ReducedPricePlusTax=0x7f05001a;
        public static final int TableRow01=0x7f050009;
        public static final int TaxRateLabel=0x7f050019;
        public static final int TextView01=0x7f05000b;
        public static final int TextView02=0x7f05000a;
        public static final int TextView03=0x7f05000c;
        public static final int WhatPercentSpinner=0x7f050005;
        public static final int WithTax=0x7f050018;
        public static final int button1=0x7f050012;
        public static final int percentLabel=0x7f05001c;
        public static final int tableRow1=0x7f05000e;
        public static final int taxRateText=0x7f05001b;
        public static final int textView1=0x7f05000f;
        public static final int textView2=0x7f050010;
        public static final int textView3=0x7f050011;
        public static final int textView4=0x7f050015;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int tax_dialog=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int cancel=0x7f040007;
        public static final int clear=0x7f040002;
        public static final int enterTaxRate=0x7f040003;
        public static final int ok=0x7f040004;
        public static final int percent=0x7f040005;
        public static final int percentoff=0x7f040000;
        public static final int price=0x7f040009;
        public static final int setTaxRate=0x7f040006;
        public static final int with_tax=0x7f040008;
    }
}
