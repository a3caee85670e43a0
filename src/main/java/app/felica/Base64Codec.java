/*
 * Converts between bytes and Base64 text, using the standard 64-character alphabet that the static
 * initializer fills in. decode maps each character to a 6-bit value, joins these into one bit
 * string, drops trailing bits that don't fill a byte, and rebuilds bytes from pairs of 4-bit
 * pieces. encode packs every three input bytes into four characters, pads with '=', and inserts
 * CRLF after each 76 characters.
 */
package app.felica;

/**
 * Base64Codec — Base64 エンコード／デコード処理
 */
public abstract class Base64Codec{

	/** Base64 の変換表 */
    public final static char[] mBase64Bytes  = new char[64];

    static{
        int idx = 0;
        for(char c = 'A'; c <= 'Z'; c++) mBase64Bytes[idx++] = c;
        for(char c = 'a'; c <= 'z'; c++) mBase64Bytes[idx++] = c;
        for(char c = '0'; c <= '9'; c++) mBase64Bytes[idx++] = c;
        mBase64Bytes[idx++] = '+';
        mBase64Bytes[idx++] = '/';
    }

 	/**
 	 * base64デコードする。
	 */
	public static byte[] decode(String str) {

			char[] cs = str.toCharArray();
			int len = cs.length;
			// Input stops at the first '=', so padding and anything after it are ignored; without
			// '=' the whole string is used.
			int eqIdx = str.indexOf('=');
			if (eqIdx != -1) { len = eqIdx; }
			int[] b64 = new int[len];
			int code = 0;
			int skip = 0;

			// 1. 入力データを6ﾋﾞｯﾄ単位に分割(Base64)
			// ※ここでBase64で変換対象外の文字はすべて読み飛ばされる
			for (int i = 0; i < len; i++) {
				code = cs[i];
				if (code == '=') { break; }
				if (code >= 'A' && code <= 'Z') {
					// Subtracting skip packs valid values to the left: for "QU\nJD" the newline
					// raises skip to 1, so 'J' lands at index 2.
					b64[i - skip] = code - 'A';
				} else if ( code >= 'a' && code <= 'z') {
					b64[i - skip] = code - 'a' + 26;
				} else if (code >= '0' && code <= '9') {
					b64[i - skip] = code - '0' + 52;
				} else if (code == '+') {
					b64[i - skip] = 62;
				} else if (code == '/') {
					b64[i - skip] = 63;
				} else {
					skip++;
				}
			}

			// code is reused here as the count of valid characters, which trims the unused slots
			// left at the end of b64.
			code = len - skip;
			int[] b6bit = new int[code];

			System.arraycopy(b64, 0, b6bit, 0, code);

			// 2. 6bitの２進数に変換
			StringBuffer tmp2 = new StringBuffer();
			String str2;
			for ( int b:  b6bit) {
				str2 = java.lang.Integer.toBinaryString(b);

				// 6ﾋﾞｯﾄ未満の場合、先頭に"0"を追加する
				while(str2.length() < 6) {
					str2 = "0" + str2;
				}
				tmp2.append(str2);
			}

			// 3. 8ビットに満たない終端を切り捨てる
			String tmp3 = tmp2.toString().substring(0,
								tmp2.length() / 8 * 8);
			len = tmp3.length();
			// The bit length is a multiple of 8, so the pieces come in complete pairs.
			String[] b4bit = new String[len / 4];

			// 4. 4ビットずつに分割
			for (int i = 0; i < b4bit.length; i++ ) {
				b4bit[i] = tmp3.substring(i * 4, i * 4 + 4) ;
			}

			// 5. 4ビット2つを1byteに変換
			byte[] barry = new byte[b4bit.length / 2];
			int i = 0;
			int n = 0;

			while(i < b4bit.length) {
				// The high piece times 16 plus the low piece gives 0..255, and the byte cast turns
				// values above 127 negative.
				int high = java.lang.Integer.parseInt(b4bit[i++], 2) * 16;
				barry[n++] =
					(byte)(java.lang.Integer.parseInt(b4bit[i++], 2) + high);
			}
			return barry;
		}


    /** 
     * base64エンコード処理（76文字ごとに改行を入れる）
     * 処理後文字列長さを求めるときの優先順位に注意のこと
     */
    public static String encode(byte[] data) {
        int out_len   = data.length;
        // Each started group of three bytes becomes four characters: 4 bytes give 8.
        int code_len  = ((out_len + 2) / 3) * 4;
        // Worked example: 80 characters give (79/76)*2 = 2 extra characters, while exactly 76
        // characters give none.
        int newln_len = ((code_len - 1) / 76) * 2;	//改行は76文字の区切りの間にだけ入る
        // Example: 4 bytes give (16+2)/3 = 6, so positions 6 and 7 become '='.
        int datelen   = ((out_len * 4) + 2) / 3 + newln_len;	//パディングを除いた出力文字数（改行込み）

        char[] base64 = new char[code_len + newln_len];
        int cpy_len = 0;
        int ptr = 0;
        int b0, b1, b2, c0, c1, c2, c3, i;

        for(i = 0; i < out_len;) {
            // Masking with 0xFF makes signed bytes 0..255 so the shifts bring in no sign bits.
            b0 = data[i++] & 0xFF;

            if(i < out_len) { 
                b1 = data[i++] & 0xFF;
            } else { 
                // Missing bytes count as zero; the characters they produce are replaced by '='
                // through datelen.
                b1 = 0; 
            }
            if(i < out_len) { 
                b2 = data[i++] & 0xFF;
            } else { 
                b2 = 0; 
            }
            c0 = (b0 >>> 2) & 0x3F;
            c1 = ((b0 & 0x03) << 4) | (b1 >>> 4);
            c2 = ((b1 & 0x0F) << 2) | (b2 >>> 6); 
            c3 = b2 & 0x3F;

            // The break is written before the next group, so the output has no trailing CRLF;
            // 4-character groups always reach exactly 76.
            if(cpy_len == 76) {		//文字数カウントしてる
                base64[ptr++] = '\r';
                base64[ptr++] = '\n';
                cpy_len = 0;
            }

            base64[ptr++] = mBase64Bytes[c0];
            base64[ptr++] = mBase64Bytes[c1];

            // ptr counts newline characters just as datelen does, so the comparison stays aligned
            // on wrapped lines.
            base64[ptr] = (ptr < datelen) ? mBase64Bytes[c2] : '=';
            ptr++;
            base64[ptr] = (ptr < datelen) ? mBase64Bytes[c3] : '=';
            ptr++;

            cpy_len += 4;
        }
        
        
        
        return new String(base64);
    }
    
    
}
