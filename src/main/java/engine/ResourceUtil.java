/*
 * Static helpers for a 132 by 176 screen: text, tile-sheet numbers, bordered boxes and clipped
 * images; reading length-prefixed UTF-8 strings into row and field tables; turning numbered
 * resources into paths or an open input stream; and keeping one setting record. Scratch buffers
 * are static and reused, so the array drawAvatar returns is overwritten by the next call, and
 * calls must not overlap.
 */
package engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceUtil {
	static int frameDelay;
	public static String layoutKey;
	static int COLOR_YELLOW;
	static int COLOR_LIGHT;
	static int COLOR_BROWN;
	public static final int FLAG_VISIBLE = 8192;
	public static final int FLAG_MASK = 8192 | 16384;
	public static final int FLAG_FRONT = 16384;
	static int defaultLimit;
	static int[][] offsets;
	public static final int NONE = 0;
	static int stepCount;
	public static int[][] colorScheme;
	/**
	 * Separator positions of the rows in splitTable; tokenBufB holds those of the current row.
	 */
	private static IntStack tokenBufA;
	private static IntStack tokenBufB;
	/**
	 * Set by openResource to the opened stream, or null when it returned an image path.
	 */
	public static DataInputStream input;
	/**
	 * Returned by drawAvatar and rewritten on every call.
	 */
	private static int[] posBuffer;
	public static String lastName;
	/**
	 * drawNumber's digits, least significant first, then an optional sign tile.
	 */
	private static byte[] digitBuf;
	private static Random random;
	static String[] itemNames;
	static {
		stepCount=7;
		frameDelay=30;
		defaultLimit=100;
		itemNames=new String[]{"武器"
				,"头盔","铠甲","手部","饰品"};
		offsets=new int[][]{{0,0},{6,2},{5,3},{4,4}};
		COLOR_LIGHT=0xE6E6E6;
		COLOR_YELLOW=0xFFFF00;
		COLOR_BROWN=0x795F3C;
		lastName=null;
		posBuffer=new int[]{0,0,0};
		random=new java.util.Random(System.currentTimeMillis());
		layoutKey="4*2*4";
		tokenBufA=new IntStack(200);
		tokenBufB=new IntStack(200);
		digitBuf=new byte[9];
		colorScheme=new int[][]{{0, 0, 0}, {144, 47, 74}, {255,255,255}};
	}
	/**
	 * A lastId of 0 means the store is empty. On reset or empty, the store is recreated and two
	 * bytes of data written, with data[0] forced to 1 when empty; otherwise record 1 is read into
	 * data. Afterwards, even after an exception, data[0] == 1 hides the base screen and any other
	 * value shows it; value -1 counts as 1.
	 */
	public static final void saveSetting(boolean reset, GameEngine engine, int value){
		byte[] data = {0, 0, 0};
		if(value == -1) {
			data[0] = 1;
		} else {
			data[0] = (byte)value;
		}
        try {
            try {
				RecordStore store = null;
				store = RecordStore.openRecordStore("setting", true);
				int lastId = store.getNextRecordID() - 1;
        	
                if(reset || lastId == 0) {
                	store.closeRecordStore();
                    RecordStore.deleteRecordStore("setting");
                    store = RecordStore.openRecordStore("setting", true);
                    if(lastId == 0) {
                    	data[0] = 1;
                    }

                    store.addRecord(data, 0, 2);
                    store.closeRecordStore();
                }else {
                	store.getRecord(1, data, 0);
                	store.closeRecordStore();
                }
           } catch (Exception e) {
            	e.printStackTrace();
            }
        }
		finally {
            if(data[0] == 1) {
                engine.host.baseScreen.setVisible(false);
            } else {
                engine.host.baseScreen.setVisible(true);
            }
        }
	}
	
	public static int charWidth(char bb){
		if(bb>='0' && bb<='9') return 8;
		if(bb>0x100){
			return 12;
		}
		else return 8;
	}
	public static Image loadImage(String name)
	{
		Image img;
		try
		{
			img = ResourceRegistry.getImage(name);
		}
		catch (Exception e)
		{
			System.out.println("Image create "+name+" :"+e);
			e.printStackTrace();
			img = null;
		}
		return img;
	}
	
	 /**
	  * Returns the pen advance: 8 for an ASCII or ideographic space, 9 for 'x' and digits, else
	  * charWidth. Digit tiles are drawn only when flag is set, so the shadow pass skips them;
	  * drawNumber right-aligns the digit to end at width+8.
	  */
	 public static int drawChar(Graphics g, char ch, int width, int p, boolean flag)
	    {
	        int i = 0;
			if (ch == ' ' || ch == 12288) {
	            i = 8;
			} else{
				if (ch == 'x') {
					TileSheet sprite = ResourceRegistry.getSprite("system_11");
					sprite.drawTile(g, 10, width+1, 1+p+0);
	            	i = 9;
				}else if(ch>='0' && ch<='9'){
					if (flag)
						drawNumber(g, "system_11", width+8, 1+p+0, ch-'0', false);

	                i = 9;
				}else{
					g.drawChar(ch, width, p+1,
	                			   0x14);  // 0x14 = TOP|LEFT
	                i = charWidth(ch);
				}
	        }
	        return i;
	    }
	   
		/**
		 * Draws tile requirements[0] of system_10 at (colIdx, y+2) and returns {colIdx, y-1, 12},
		 * resetting the clip; without requirements it returns {colIdx, y-1, 0}.
		 */
		public static int[] drawAvatar(Graphics g, int colIdx, int y, ItemEntry fighter)
		{
			int tmp = 0;
			int px = colIdx;
			int py = y + 1;
			if(fighter.requirements != null)
			{
	            TileSheet sprite = ResourceRegistry.getSprite("system_10");
	            if(sprite != null && fighter != null)
	            {
	                sprite.drawTile(g, fighter.requirements[0], px, py+1);
	            }
	            posBuffer[0] = px;
	            posBuffer[1] = py - 2;
	            posBuffer[2] = 12;
	            g.setClip(0, 0, 132, 176);
			}else{
				posBuffer[0] = px;
				posBuffer[1] = py - 2;
				posBuffer[2] = tmp;
			}
			return posBuffer;
		}
		/**
		 * Shows the source rectangle (ofx, ofy, ofw, ofh) of img at (x, y) by clipping to the
		 * destination and shifting the image by -ofx, -ofy; e.g. ofx 16, ofw 16 at x 40 draws the
		 * image at 24 and shows its second 16-pixel column.
		 */
		public static void drawImageClipped(Graphics g, Image img, int x, int y, int ofx, int ofy, int ofw, int ofh, int flag)
		{
			if(img == null)
			{
				return;
			}
	        int oldx = g.getClipX();
	        int oldy = g.getClipY();
	        int oldw = g.getClipWidth();
	        int oldh = g.getClipHeight();
	        g.setClip(x, y, ofw, ofh);
            drawImageFlags(g, img, (int)x - ofx, y - ofy, flag);
	        g.setClip(oldx, oldy, oldw, oldh);
		}
		public static void drawImageClippedOffset(Graphics g, Image img, int x, int y, int ofx, int ofy, int ofw, int ofh)
		{
			drawImageClipped(g, img, x, y, ofx, ofy, ofw, ofh, 0);
		}
		public static void drawDialogFrame(Graphics g, String text)
		{
			// A full-width box 26 high at y 150, text inset at (4, 156).
			drawBorderBox(g, 0, 130+20, 132, 26, colorScheme);
			g.setColor(255,255,255);
			ResourceUtil.drawShadowText(g, text, 4, 136+20);
		}
		
		/**
		 * colors[0] outlines, colors[2] draws the inner rim and colors[1] fills; any exception,
		 * such as a short colors array, is printed and drawing stops.
		 */
		public static void drawBorderBox(Graphics g, int x, int y, int w, int h, int[][] colors) {
		    try {
		        g.setColor(colors[0][0], colors[0][1], colors[0][2]);
		        g.drawRect(x, y, w, h);
		        g.setColor(colors[2][0], colors[2][1], colors[2][2]);
		        g.drawRect(x + 1, y + 1, w - 2, h - 2);
		        g.setColor(colors[1][0], colors[1][1], colors[1][2]);
		        g.fillRect(x + 2, y + 2, w - 3, h - 3);
		    } catch (Exception e) {
		        System.out.println("drawrect:" + e);
		    }
		}
		
		public static void drawImageFlags(Graphics graphics, Image image, int x, int y, int flags) {
		    if (flags == 0) {
		        graphics.drawImage(image, x, y, 20); // LEFT|TOP = 4|16
		    } else {
		        // Non-zero flags go to Nokia's DirectGraphics as its manipulation argument.
		        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		        directGraphics.drawImage(image, x, y, 20, flags); // LEFT|TOP = 4|16
		    }
		}
		public static void drawShadowText(Graphics g, String str, int px, int py) {
		    // A black copy one pixel down-right, without digit tiles, is drawn under the text in
		    // the caller's color.
		    int colorStash = g.getColor();
		    g.setColor(0);
		    drawTextRun(g, str, px + 1, py + 1, false);
		    g.setColor(colorStash);
		    drawTextRun(g, str, px, py, true);
		}
		
		private static void drawTextRun(Graphics g, String str, int px, int py, boolean flag) {
			int len = str.length();
			for (int i = 0; i < len; ++i) {
				char ch = str.charAt(i);
				px += drawChar(g, ch, px, py, flag);
			}
		}
		/**
		 * Unsigned digits end at px; signed ones, led by the sign tile, are centered on px. E.g.
		 * -42 signed with 6-pixel tiles fills digitBuf {2,4,11}, moves px left 3*6/2 = 9 and draws
		 * tiles 11, 4, 2. Zero gives one 0 digit, plus tile 11 if signed.
		 */
		public static void drawNumber(Graphics g, String sprName, int px, int py, int value, boolean signed) {
			int digitIdx = 0;
			int mag = Math.abs(value);
		 	
		 	py++;
			if(mag != 0) {
			    do {
			        if(mag <= 0) {
			        	break;
			        }
			        digitBuf[digitIdx++] = (byte)(mag % 10);
			        mag /= 10;
			    } while(true);
			} else {
			    digitBuf[digitIdx++] = 0;
			}
			TileSheet tsh = ResourceRegistry.getSprite(sprName);
			int glyphWidth = tsh.tileWidth();
			if(signed) {
				// sign glyph: tile 10 for positive values, tile 11 otherwise
				digitBuf[digitIdx++] = (byte)(value > 0 ? 10 : 11);
				px -= digitIdx * tsh.tileWidth() / 2;
			} else {
				px -= digitIdx * tsh.tileWidth();
			}
		
			for(int j = digitIdx - 1; j >= 0; --j) {
			    tsh.drawTile(g, digitBuf[j], px, py);
			    px += glyphWidth;
			}
			 g.setClip(0, 0, 132, 176);
		}
		
		public static void fillItems(Vector list, String[] names, String[] descs, int[] ranks) {
		    // descs and ranks may be null, giving empty descriptions and rank 0; otherwise they
		    // must be at least as long as names.
		    for(int i = 0; i < names.length; i++) {
		    	 ItemEntry item=new ItemEntry(0, (byte)0, names[i], descs==null?"":descs[i], (short)0, null, null);
		    	 item.rank = (byte) (ranks==null? 0 : (byte)ranks[i]);
		    	list.addElement(item);
		    }
		}
		
		/**
		 * The first argument is the horizontal center and the second the top row. Both branches
		 * draw lines with half-widths 2i-1, e.g. 5, 3 and 1 for three stripes; without fill the
		 * widest line is at the bottom, with fill at the top.
		 */
		public static void drawStripes(Graphics g, int y, int x, int nstripes, boolean fill)
		{
			if(!fill)
			{
				for(int i = nstripes; i > 0; i--)
				{
					int ii = i*2-1;
					g.drawLine(y-ii, x+i, y+ii, x+i);
				}
			}
			else
			{
				for(int i = nstripes; i > 0; i--)
				{
					int ii = i*2-1;
					g.drawLine(y-ii, x+(nstripes-i), y+ii, x+(nstripes-i));
				}
			}
		}
		
		/**
		 * Pushes start-1, each delimiter position and end into out and returns the field count;
		 * e.g. "a;b" on ';' gives {-1,1,3} and 2. When splitting on spaces, unescaped double
		 * quotes keep spaces inside quoted text from splitting.
		 */
		private static int findSeparators(String s, char delim, int start, int end, IntStack out) {
			boolean flag = true;

			out.clear();
			out.push(start - 1);

			for (int i = start; i < end; i++) {
				char ch = s.charAt(i);

				if ((delim == ' ') && (ch == '"')
						&& (i == 0 || s.charAt(i - 1) != '\\'))
					flag = !flag;

				if (flag && ch == delim) {
					out.push(i);
				}
			}
			out.push(end);
			return out.size() - 1;
		}
		/**
		 * Keeps the path before its first '.', then adds /index and .map, .sce or .png; e.g.
		 * "data/mapdata.bin" and 3 give "data/mapdata/3.map". The path must contain a '.'.
		 */
		private static String buildResourcePath(String path, int index) {
			StringBuffer buf = new StringBuffer(79);
			buf.append(path.substring(0, path.indexOf("."))).append('/').append(index);
			if (path.indexOf("mapdata") > -1)
				buf.append(".map");
			else if (path.indexOf("scene") > -1)
				buf.append(".sce");
			else {
				buf.append(".png");
			}
			return buf.toString();
		}

		public static int calcPower(Fighter fighter)
		{
			// E.g. stat(0,0) 5 and stat(1,0) 3 give 125/7 = 17, plus 10, minus 3, so 24.
			return fighter.getStat(0, 0) * fighter.getStat(0, 0) * fighter.getStat(0, 0)/7 + 10 - fighter.getStat(1, 0);
		}
		/**
		 * For PNGs, input is set to null and a path is returned: url itself when fileNumber is -1,
		 * or a built path ending in .png. Anything else is opened into input and null is returned;
		 * -1 opens url as given.
		 */
		public static String openResource(String url, int fileNumber)
		{
			String resname = null;
			if(url.indexOf(".png") >= 0)
			{
				if(fileNumber == -1)
				{
					input=null;
					return url;
				}
			}
			if(fileNumber > -1)
			{
				resname = buildResourcePath(url, fileNumber);
				if(resname.indexOf(".png") >= 0)
				{
					input=null;
					return resname;
				}
			}
			else
			{
				resname = url;
			}
			input = null;
			input = new DataInputStream(ResourceUtil.class.getResourceAsStream(resname));
			return null;
		}
		public static int randomInt(int maxInt){
			// maxInt must be non-zero, or the remainder throws ArithmeticException.
			return Math.abs(random.nextInt())%maxInt;
		}
		public static int signum(int val){
			if (val > 0)	return 1;
			if (val < 0)	return -1;
			return 0;
		}
		public static int textWidth(String txt){
			int w=0;
			if(txt==null) return 0;
			for(int i=0;i<txt.length();i++){
				// A backslash and the character after it add no width, except \d, which adds 14.
				if(txt.charAt(i)=='\\'){
					
					i++;
					if(txt.charAt(i)=='d'){
						w+=14;
					}
					continue;
				}
				w+=charWidth(txt.charAt(i));
			}
			return w;
		}
		public static Object[] readFields(DataInputStream dis)
		{
			String tmp = readUtfString(dis);
	
			return (tmp == null || tmp.length() <= 0)?null:splitTable(tmp, ';', ' ');
		}
		public static ObjectQueue readRecord(DataInputStream dis)
		{
			String s = readUtfString(dis);
			return s == null || s.length() <= 0?null:new ObjectQueue(splitTable(s, ';', ' '));
	
		}
		public static short[] readShortArray(DataInputStream dis)
		{
			Object[] fields = readFields(dis);
			short[] values = null;
			if(fields != null)
			{
				// Only the first row is used; each field must parse as an integer and is truncated
				// to short.
				fields = (String[])fields[0];
				values = new short[fields.length];
				for(int i = 0; i < fields.length; i++)
				{
					values[i] = (short)Integer.parseInt((String)fields[i]);
				}
			}
			return values;
		}
		public static String readUtfString(DataInputStream dis) {
			try {
				int len = dis.readUnsignedByte();
				if(len <= 0)
					return null;
				// E.g. bytes FF 2C 01: readUnsignedShort gives 0x2C01, swapped to 0x012C, 300
				// bytes. A zero length or any failure returns null.
				if(len == 0xff){
					// long strings store a byte-swapped 16-bit length
					len = dis.readUnsignedShort();
					len= (len &0xff)<<8 |(len>>8);
				}
				byte[] bbb = new byte[len];
		 		dis.readFully(bbb, 0, len);
				String text = new String(bbb, 0, len, "UTF-8");
		 		bbb = null;		
				return text;
			} catch (Exception e) {
		   		return null;
			}
		}
		
		public static void showScreen(GameCanvas host, boolean showRules) {
			// host.screen only carries the form to setCurrent and is cleared right after, along
			// with busy.
			host.screen = new HelpForm(host, showRules);
		 	Display.getDisplay(host.midlet).setCurrent(host.screen);	
			host.busy = false;
			host.screen = null;
			
		}
		public static Object[] splitTable(String s, char delim1, char delim2)
	    {
	        // Rows end with ';', so text after the last ';' is dropped: "a b;c;" gives {"a","b"}
	        // and {"c"}, and text with no ';' gives no rows.
	        int tokenCnt = findSeparators(s, delim1, 0, s.length(), tokenBufA) - 1;
	        Object[] colBuf = new Object[tokenCnt];
	        for(int i = 0; i < colBuf.length; i++)
	        {
	            String[] rowBuf = new String[findSeparators(s, delim2, tokenBufA.get(i) + 1, tokenBufA.get(i + 1), tokenBufB)];
	            for(int j = 0; j < rowBuf.length; j++)
	            {
	                int begin = tokenBufB.get(j) + 1;
	                if(s.charAt(begin) == '"')
	                    begin++;
	                int end = tokenBufB.get(j + 1);
	                if(s.charAt(end - 1) == '"')
	                    end--;
	                rowBuf[j] = s.substring(begin, end);
	            }
	            colBuf[i] = rowBuf;
	        }
	        return colBuf;
	    }
		public static int parseInt(String text, int i, int j)
	    {
	        int n = 0;
	        int sign = 1;
	        if(text.charAt(i) == '-')
	        {
	            sign = -1;
	            i++;
	        }
	        for(int w = 1; j-- > i; w *= 10)
	            n += ((int)text.charAt(j) - 48) * w;
	
	        return n * sign;
	    }
}
