/*
 * Creates one single-line EditText of fixed width in the given row and column, prefilled with text
 * and limited to maxLength characters. Its keyboard type and masking come from format and pass,
 * and it is then added and registered under id. format 1 is digits, 2 is half-width alphanumeric
 * and 4 is free text. Any other format keeps the EditText's default input type. pass 0 means plain
 * entry and pass 1 means masked entry.
 */
package app.felica;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import waon.app.App;

// EditFieldTask.java -- 固定長 EditText(Number/AlphaNum/Text、パスワード表示あり) レイアウトのポスト
public final class EditFieldTask implements Runnable {
    public final int column;
    public final int format;
    public final int pass;
    public final int id;
    public final int maxLength;
    public final int row;
    public final BaseScreen screen;
    public final String text;
    public final int width;

    public EditFieldTask(BaseScreen screen, int row, int column, int width, String text, int maxLength, int format, int pass, int id)
    {
        this.screen = screen;
        this.row = row;
        this.column = column;
        this.width = width;
        this.text = text;
        this.maxLength = maxLength;
        this.format = format;
        this.pass = pass;
        this.id = id;
    }

    @Override
    public final void run()
    {
        //生成用LinearLayoutオブジェクト取得
        ViewGroup ly = BaseScreen.rowGroup(this.screen, this.row, this.column);

        //固定長生成
        TextView tv = new EditText(App.instance);
        // width is in dp and is scaled by density and truncated to whole pixels. For example, 100
        // dp at density 1.5 gives 150 px.
        tv.setWidth((int) (this.width * this.screen.metrics.density)); //ピクセル数へ変換
        tv.setTextColor(InputValidator.titleColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        tv.setText(text);            //テキスト設定
        tv.setSingleLine();            //一行
        // This filter stops typed input at maxLength characters. A maxLength of 4 accepts at most
        // four digits or letters.
        tv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});  //フィルタ
        // Only pass values 0 and 1 change anything below. Any other pass value leaves the field
        // unmasked with just the format's input type.
        switch (format) {
        case 1:        // 数値のみ
            tv.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Plain digits are right-aligned. Masked digits use dots in a monospace face instead,
            // and keep the default gravity.
            if (this.pass == 0) {
                tv.setGravity(Gravity.RIGHT);
            } else if (this.pass == 1) {
                tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                tv.setTypeface(Typeface.MONOSPACE);
            }
            break;
        case 2:        // 半角英数字
            // For alphanumerics, pass selects the input-type variation: email-address for visible
            // text and password for masked text. No transformation method is set here.
            if (this.pass == 0) {
                tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (this.pass == 1) {
                tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            break;
        case 4:        //テキスト
            tv.setInputType(InputType.TYPE_CLASS_TEXT);
            if (this.pass == 1) {
                tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                tv.setTypeface(Typeface.MONOSPACE);
            }
            break;
        default:
            break;
        }

        // WRAP_PARAMS lets the pixel width set by setWidth decide the field's size inside the row.
        ly.addView(tv, BaseScreen.WRAP_PARAMS);        //レイアウトに追加
        this.screen.lastRow = BaseScreen.registerView(this.screen, this.id, tv, this.row, this.column);    //ビューリストに追加
    }
}
