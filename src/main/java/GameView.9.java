import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameView extends GameCanvas
implements Runnable
{

	public static byte cellSize;

	public static final int[] barColors = {0xffffff, 0xff0000, 0xff0000};


	//Nomes de Arquivos de imagens
	public static final String[] imageNames =
		{ "logolq", "portada", "logocom", "portada", "tec", "fondo"};

	private static long startTime=0;

	public static final int[] bitOrder = {0,5,3,6,2,7,1,4};

	private static final String[] helpTexts;
	//Vetor de jogadores utilizado para reproduzir las musicas.
	private static Player[]players;

	public static byte[] saveData;
	public static int offsetX,offsetY;
	public static int mapWidth,mapHeight,mapDepth,rowStride;
	public static byte[] tileMap;
	public static byte[] tileFlags,cellIndexes;
	public static short[] pieceTypes;
	public static byte[] pieceDirs;
	public static short[] cells,cellScores;
	public static byte[] cellMarks;
	private static short[] slotStartY,slotStartZ;
	private static int helpPageIndex,allyCount,enemyCount;

	private static Image backBuffer3;
	private static Graphics backGraphics;

	private static  int pauseTimer;

	public static int curX,curY,baseX,baseY;
	public static int[] drawBounds;
	private static int bitRow,bitCol,bitIndex;

	public static final String[] directionNames;

	private static Graphics screenGraphics2;

	/*
	 * Indica a seleccao de menu atual
	 */
	private static int menuIndex;

	public static final int[] carFuel;

	public static byte blockTile;
	private static byte currentLevel2;

	private static byte[] pieceAnim;

	private static byte[] pieceSide;

	private static byte[] pieceCharge;

	private static int[] markerIds;

	private static byte pieceCount;

	public static final byte[] dirDx;
	public static final byte[] dirDy;

	private static byte[] regionBase;

	private static int blockLimit,regionSize,firstKey,lastKey;

	private static byte[] routeOffsets,routeStart;
	private static int[] pieceBase,pieceOffset;
	private static byte[] frameData;

	private static final short[] routeHeaderOffsets;

	private static byte loadMode;

	public static final int[] stateWidths;
	public static final int[] stateHeights;

	private static byte[] nameBuffer;

	private static byte currentLetter;

	private static byte nameCursor;

	private static byte difficulty;

	private static boolean altMode;

	//Un bit por celda del mapa, usado por el mini-mapa.
	private static byte[] cellFlags;

	/***********************************************************
	 * colocar la funciones auxilias despues de aqui para adelanto
	 *************************************************************/
	private static boolean isValidKey(int k, int a){
	    // Only keys 0 to 3 have a required value. Any other k is always accepted.
	    if(k==0 && a != 40 ||
	         k==2 && a != 3  ||
	            k==1 && a != 53 ||
	        k==3 && a != 22 )
	       return false;
	    else
	       return true;
	}

	/**
	* Cuenta las filas ocupadas de la tabla de records.
	*/
	private static final int countRows()
	{
		// The save table holds 20 rows of 19 bytes each. A row counts as occupied when its first
		// byte is positive.
		int i=0;
		for(int j=0; j<20; j++){
			if(saveData[j*19]>0){
				i++;
			}
		}
		return i;
	}
	/***********************************************************
	 * Copia el nombre de la fila indicada
	 *************************************************************/
	private static final void loadRow(byte row, byte[] res)
	{
		int n;
		if(row<0 || row>=20) return;
		if(res==null) res=new byte[10];//names
		// The name is the 10 bytes that start 9 bytes into the row. Row 2, for example, starts
		// reading at 2*19+9 = 47.
		n=(row * 19)+9;
		for(int i=0;i<10;i++) res[i]=saveData[n+i];
	}
	/**
	 * Returns the table position of the row-th occupied row, counting from 0. It returns -1 if row
	 * is out of range or fewer rows are occupied.
	 */
	private static final byte findRowIndex(byte row)
	{
		if(row<0 || row>=20) return -1;
		int cont=-1;
		for(int i=0;i<20;i++){
			if(saveData[i*19]>0){
				cont=cont+1;
			}
			if(cont==row){ return (byte) i;}
		}
		return -1;

	}
	/**
	* Ejecuta la opcion de menu seleccionada.
	*/
	private static final void handleMenuAction()
	{
		if(isKeyTriggered(393232) ) {
			switch(menuIndex){
				case 0:
				setState((byte)0, (byte)-1);return;
				case 1:
				if(altMode) { setState((byte)3, (byte)1); return;}
				setState((byte)2, (byte)-1);return;
				case 2:
				setState((byte)3, (byte)8);return;
				case 3:
				setState((byte)5, (byte)-1);
				changeScreen((byte)11);
				return;
				case 4:
				if(altMode) { setState((byte)3, (byte)1); return;}
				changeScreen((byte)16);
				break;
			}
		}
}



	/**
	* Ejecuta las operaciones del estado menu, selecion de teclas.
	*/
	private static final void handleInput3(){
		if(loadMode==8){
			if(anyKeyTriggered() && !isKeyTriggered(131072)) { altMode=true; }
			if(isKeyTriggered(1)){ if(currentLetter==65){ currentLetter = 90;}else{ currentLetter--;}
			} else if(isKeyTriggered(2)){ if(currentLetter==90){currentLetter = 65;}else{currentLetter++;}
			} else if(isKeyTriggered(4)) { if(nameCursor>0){nameBuffer[nameCursor] = 32;nameCursor--;}
			} else if(isKeyTriggered(24)) { if(nameCursor<9){nameCursor++;}
			} else if(isKeyTriggered(131072)) { if(altMode==false) {setState((byte)3, (byte)2);}
				byte auxRowIdx=saveSlot();
				if (auxRowIdx!=-2) {for(int i=0;i<10;i++){saveData[(currentLevel2*19)+9+i]=nameBuffer[i];}}
				// A result of -1 from saveSlot shows message state 2 and -2 shows state 3. Any
				// other result is passed on as the state argument.
				auxRowIdx = (auxRowIdx==-1)? ((byte)2):(((auxRowIdx==-2)? ((byte)3):auxRowIdx ));
				setState((byte)3,auxRowIdx);
			} else if(isKeyTriggered(262144)) { setState((byte)0, (byte)-1);
			}
			// The current letter is written at the cursor after every key. After a cursor move it
			// lands in the new position. After a backspace it overwrites the space just left
			// behind.
			nameBuffer[nameCursor]=currentLetter;
			return;
		}
		if(loadMode==1){
			if(isKeyTriggered(131088)){
				setState((byte)3, (byte)8);
				return;
			}
			if(isKeyTriggered(262144)){
				if(menuIndex==4){
					changeScreen((byte)16);
					return;
				}
				if(menuIndex==1){
					setState((byte)2,(byte)-1);
					return;
				}
			}
		}
		else if(isKeyTriggered(131072)) {
			if(loadMode>=5 && loadMode<=7) {
				setState((byte)3, (byte)2); return;}
			if(loadMode==2 || loadMode==3) {
				if(menuIndex==4){
					changeScreen((byte)16); return;
				}
				if(menuIndex==1){
					setState((byte)2, (byte)-1);
					return;
				}
			}
			setState((byte)0, (byte)-1);
		}
	}
	private static final void drawMenu3(){
		setTextColor((byte)0);
		if(loadMode==8){
			int w = measureBytes(nameBuffer,0,nameBuffer.length-1) + (cellSize<<1);
			int hgt = cellSize*3 + 2;
			// Centres the box on the 176x205 screen. A width of 100 gives x = (176-100)/2 = 38.
			int x = (176-w)>>1;
			int y = (205-hgt)>>1;
			drawRoundedBox(x, y, w, hgt);
			drawTextLine(nameBuffer, x+cellSize, y+cellSize, 0, nameBuffer.length-1);
			drawTextAt(x+cellSize + measureBytes(nameBuffer,0,nameCursor-1), y+(cellSize<<1)-4, 0x3B6);
		} else {
			int hgt = textHeight(156,stateWidths[loadMode],stateHeights[loadMode],0) + (cellSize<<1);
			int y = (205-hgt)>>1;
			drawRoundedBox(3, y, 170, hgt);
			textFits(13, y+cellSize, 150, 1000, stateWidths[loadMode], stateHeights[loadMode], 0);
		}
		int b = 12;
		// The header icon set is 12 in mode 1, 0 in the name-entry mode 8, and 2 otherwise.
		if(loadMode!=1) b = (loadMode!=8 && loadMode!=1)? 2 : 0;
		drawHeaderIcons((byte)b);
	}


	private static final byte toTileIndex(byte code)
	{
		// Codes 5 to 8 share index 5 and codes 9 to 12 share index 6. Codes from 13 up shift down
		// by 6, so 13 becomes 7.
		if(code == 0 || (code >= 19 && code <= 23)) return 0;
		if(code > 0 && code < 5) return code;
		if(code >= 5 && code < 9) return 5;
		if(code >= 9 && code < 13) return 6;
		return (byte)(code - 6);
	}


	//Função auxiliar
	private static final byte toFrameIndex(byte code)
	{
		switch(code)
		{
		case 0:
			return 0;
		case 5:
			return 5;
		case 6: return 9;
		case 11:return 18;
		case 9:
			return (byte)(difficulty<=1?15:17);
		default:
			return (byte)(code < 5 ? code : code + 6);

		}
	}


	private static final void initRoutes()
	{
		routeOffsets	= new byte[6];
		routeStart 		= new byte[6];
		pieceBase 		= new int[6];
		pieceOffset 	= new int[6];
		for(int i = 0; i < routeOffsets.length; i++)
		{
			routeOffsets[i] = -1;
			routeStart[i] = -1;
			pieceBase[i] = -1;
			pieceOffset[i] = -1;
		}
		frameData = loadResource("/routes.bin");
	}

	private static final byte routeExtent(byte routeIndex)
	{
		// Compares route point number pieceCharge with the next point. Points are stored as x,y
		// byte pairs.
		int  off = pieceOffset[routeIndex] + pieceCharge[routeIndex] * 2;
		byte xDelta = (byte)Math.abs(frameData[off] - frameData[off+2]);
		byte yDelta = (byte)Math.abs(frameData[off+1] - frameData[off+3]);

			// The larger axis distance is returned. Points (2,3) and (7,5) give 5.
			return xDelta>yDelta ? xDelta : yDelta;

	}

	/**
	 * Calcula en donde empiezan, dentro de frameData, los datos de la ruta del bicho indicado.
	 */

	private static final void loadRouteData(byte routeIndex)
	{
		// Route header layout: one count byte, then one point-count byte per route, then all
		// points as x,y pairs. For example, take rbase 10, counts 4,5,2 and pieceSide 2. The
		// points start at 14, the skipped points number 9, and pieceOffset becomes 14+18 = 32.
		short rbase = routeHeaderOffsets[pieceAnim[routeIndex]];
		int rpos = rbase + 1;
		routeStart[routeIndex] = frameData[rbase];
		pieceBase[routeIndex] = rpos + pieceSide[routeIndex];

		int pointsStart = rbase + frameData[rbase] + 1;
		int skipped = 0;
		for(int i = 0; i < pieceSide[routeIndex]; i++) skipped += frameData[rpos + i];
		pieceOffset[routeIndex] = pointsStart + skipped * 2;
	}

	private static final byte mapSpriteType(int code)
	{
		if(code < blockLimit || code >= firstKey)
		{
			switch(pieceTypes[code])
			{
			case 0:
				return 4;
			case 1:
				return 19;
			case 2:
				return 20;
			case 3:
				return 21;
			case 4:
				return 22;
			case 5:
				return 23;
			case 6:
				return 2;
			case 7:
				return 3;
			case 8:
				return 5;
			case 9:
				return 9;
			case 10:
				return 10;
			case 12:
				return 11;
			case 13:
				return 12;
			case 15:
				return 16;
			case 16:
				return 15;
			case 17:
				return 13;
			case 19:
				return 14;
			case 20:
				return 17;
			case 22:
				return 18;
			case 23:
				return 1;
			case 27:
			case 31:
				return 0;
			case 28:
				return 6;
			case 29:
				return 7;
			case 30:
				return 8;
			default:
				return -1;
			}
		}
		else return -1;

	}

	private static final int signum(int x) { return x > 0 ? 1 : x < 0 ? -1 : 0; }
	private static final int absValue(int x) { return x < 0 ? -x : x; }


	//Avanza hasta max pasos sobre la recta (x0,y0)-(x1,y1) y deja el ultimo punto en pts.
	private static final void lineToPoints(int[] pts, int x0, int y0, int x1, int y1, int max)
	{
		int dx = x1 - x0, dy = y1 - y0;
		int sx = signum(dx), sy = signum(dy);
		int stepX = sx, stepY = 0;
		int a = absValue(dx);
		int b = absValue(dy);

		// The loop always steps along the longer axis. The error term, starting at half that
		// length, decides when the shorter axis also steps.
		if(a <= b)
		{
			stepX = 0;
			stepY = sy;
			a =  b;
			b = absValue(dx);
		}
		// Stepping never goes past the end point.
		if(a < max) max = a;
		int i = a >> 1;

		for(int n = 0; n < max; n++)
		{
			pts[0] = x0;
			pts[1] = y0;
			if((i += b) >= a)
			{
				i -= a;
				x0 += sx;
				y0 += sy;
			}
			else
			{
				x0 += stepX;
				y0 += stepY;
			}
		}
	}


	private static final int getSpriteIndex(byte tileInfo, byte dirFlags)
	{
		boolean special = tileInfo >= 19 && tileInfo <= 23;
		if(tileInfo == 18) return 18;
		// These tiles have only two orientations, so directions 2 and 3 fold onto 0 and 1.
		if((tileInfo >= 13 && tileInfo <= 17) || special)
		{
			if(dirFlags == 2) dirFlags = 0;
			else if(dirFlags == 3) dirFlags = 1;
		}
		// Key tiles sit after firstKey, one block of regionSize per direction. Tile 21 with
		// direction 1 gives firstKey + 2 + regionSize.
		if(special) return (firstKey + (tileInfo - 19) + dirFlags  * regionSize);
		else return (regionBase[dirFlags] + tileInfo);
	}

	private static final byte getTypeCode(int code)
	{
		// tileMap stores signed bytes and codes are recovered as 128 + byte, giving 0 to 255.
		// Codes 253 and up have no piece type.
		if(code >= 253) return -1;
		switch(pieceTypes[code])
		{
		case 0:
			return 1;
		case 1:
			return 19;
		case 2:
			return 20;
		case 3:
			return 21;
		case 4:
			return 22;
		case 5:
			return 23;
		case 6:
			return 3;
		case 7:
			return 2;
		case 8:
			return 18;
		case 9: case 10:
			return 4;
		case 11: case 12: case 13: case 17: case 18: case 19:
			return 5;
		case 14: case 15: case 16: case 20: case 21: case 22:
			return 9;
		case 23:
			return 14;
		case 27:
			return 0;
		case 28:
			return 15;
		case 29:
			return 16;
		case 30:
			return 17;
		case 31:
			return 13;

		default:
			return -1;
		}
	}

	private static final byte getRegion(int code)
	{
		if(code >= regionBase[0] && code < regionBase[1]) return 0;
		if(code >= regionBase[1] && code < regionBase[2]) return 1;
		if(code >= regionBase[2] && code < regionBase[3]) return 2;
		// The last block region includes blockLimit itself. The key range splits into two halves
		// of regionSize each.
		if(code >= regionBase[3] && code <= blockLimit) return 3;
		if(code >= firstKey && code < firstKey + regionSize) return 0;
		if(code >= firstKey + regionSize && code <= lastKey) return 1;
		return -1;
	}

	private static final int[] findTargets()
	{
		if(tileMap == null) return null;
		boolean found = false;
		int i = 0, code = 0xff;
		// Finds the first map cell whose piece has type code 0. decodeIndex then leaves its
		// coordinates in curX and curY.
		while(!found && i < tileMap.length)
		{
			code = 128 + tileMap[i];
			if(getTypeCode(code) == 0) found = true;
				else i++;
		}
		if(!found) return null;
		int[] targets = new int[]{i, -1, -1};
		decodeIndex(i);
		int cx = curX, cy = curY;
		byte dir = getRegion(code);
		byte dx = dirDx[dir];
		byte dy = dirDy[dir];

		if(dir <=1)
		{
			targets[1] = cellIndex(cx - dx, cy - dy, 0);
			targets[2] = cellIndex(cx - (dx << 1), cy - (dy << 1), 0);
		}
		else
		{
			targets[1] = targets[0];
			targets[0] = cellIndex(cx - dx, cy - dy, 0);
			targets[2] = cellIndex(cx + dx, cy + dy, 0);
		}
		// After the swap, for directions 2 and 3 the order is the cell ahead, the found cell, then
		// the cell behind.
		if(dir >= 2) { int tmp = targets[0]; targets[0] = targets[2]; targets[2] = tmp; }
		return targets;
	}


	private static void drawRoutes()
	{
		int tmp, dx, dy, seg, end, i;
		// These arrays hold at most 4 routes per piece. colors gives one RGB triple per route.
		int[] segData = new int[]{-1,-1,-1,-1};
		int[] segCount = new int[]{-1,-1,-1,-1};
		int[] colors = new int[]{0xff, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0xff, 0xff, 0};
		int col;
		byte role;
		col = 0;
		while(col < tileMap.length)
		{
			tmp = 128 + tileMap[col];
			// Uses the same 253 cutoff as getTypeCode, so reserved codes are skipped.
			if(tmp < 0xfd && (role = mapSpriteType(tmp)) != -1)
			{
				decodeIndex(col);
				cellToScreen(curX,curY);

				dx=baseX+ offsetX-24+1;
				dy=baseY+ offsetY;

				if(tmp == 34 || tmp == 15 || tmp == 35 || tmp == 16)  dy-=12;

				//Cabecera: numero de rutas, puntos de cada ruta y luego las coordenadas.
				seg = routeHeaderOffsets[role];
				byte routes = frameData[seg];

				for(end = 0; end < routes; end++)
				{
					 segCount[end] = frameData[seg + 1 + end];
				}
				for(end = 0; end < routes; end++)
				{
			 		segData[end] = seg + 1 + routes;
				}
				for(end = 0, i=0; end < routes;end++)
				{
					segData[end] += i;
			 		i+=2*segCount[end];
				}

				for(i = 0; i < routes; i++)
				{
					screenGraphics2.setColor(colors[i * 3], colors[i * 3 + 1], colors[i * 3 + 2]);
					for(end = 0; end < segCount[i] - 1; end++)
					{
						int x1 = frameData[segData[i] + 2 * end];
						int y1 = frameData[segData[i] + 2 * end + 1];
						int x2 = frameData[segData[i] + 2 * end + 2];
						int y2 = frameData[segData[i] + 2 * end + 3];

						// Flag 64 mirrors a route horizontally across the 48-pixel-wide cell. Flag
						// 128 mirrors it vertically across 24 pixels.
						if ((tileFlags[tmp] & 64) > 0) {
						    x1 = 48-x1;
						    x2 = 48-x2;
						}
						if ((tileFlags[tmp] & 128) > 0) {
						    y1 = 24-y1;
						    y2 = 24-y2;
						}


						screenGraphics2.drawLine(x1+dx, y1+dy, x2+dx, y2+dy);
					}
				}

			}
			col++;
		}
	}

	private static final int scaleCoord(int v, int axis)
	{
		// Maps a 178x208 coordinate space onto the 176x205 screen. For example, 178 becomes 176
		// and 100 on the vertical axis becomes 98.
		if(axis == 0) return ((v * 176) / 178);
		return ((v * 205) / 208);
	}

	private static void initFlags()
	{
		cellFlags = new byte[32];
	}

	//Marca en cellFlags las celdas del mapa que contienen un bicho visible.
	private static void computeFlags()
	{
		// Each group of mapDepth entries is one map cell and gets one bit, least significant
		// first. The 32 bytes cover 256 cells.
		int flagByte = 0, lastByte = tileMap.length, bit = 0;
		for(int k=0;k<cellFlags.length;k++){cellFlags[k]=0;}
		for(int i = 0; i < lastByte; i += mapDepth)
		{
			for(int k = 0; k < mapDepth; k++)
			{
				// Only codes up to 88 (byte -40 plus 128) can mark a cell.
				if(tileMap[i + k] <= -40)
				{
					int code = tileMap[i + k] + 128;
					if(pieceDirs[code] == 1)
					{
						short type = pieceTypes[code];
						if(type < 9 || type > 22) { cellFlags[flagByte] |= 1 << bit;}
						else if(type == 9 || type == 10 || type == 11 || type == 17 || type == 14 || type == 20)
						{ cellFlags[flagByte] |= 1 << bit; }
						// Only the first piece with direction 1 in a cell decides its bit.
						break;
					}
				}
			}

			bit++;
			if(bit == 8)
			{
				bit = 0;
				flagByte++;
			}
		}
	}

	//Dibuja el mini-mapa de celdas marcadas y los marcadores de los bichos.
	private static void drawCellFlags(int x, int y)
	{
		int row;
		int i, j, k, l;
		if(tileMap == null) return;
		i = x;
		j = y;
		screenGraphics2.setClip(0, 0, 176, 205);
		screenGraphics2.setColor(0xff, 0, 0);
		// Each map row uses mapWidth/8 flag bytes, so any remainder of mapWidth under 8 is not
		// drawn.
		k = mapWidth >> 3;
		int m =0;
		// The first pass draws a black cross around each marked cell. The red pass then draws over
		// the centre, giving every red dot a dark outline.
		screenGraphics2.setColor(0,0,0);
		for(row = 0; row < mapHeight; row++)
		{
			for(l = 0; l < k; l++)
			{
				for(int b = 1; b < 129; b = b << 1)
				{
					if((cellFlags[m] & b) != 0)
					{
						screenGraphics2.fillRect(i - 1, j, 1, 1);
						screenGraphics2.fillRect(i + 1, j, 1, 1);
						screenGraphics2.fillRect(i, j - 1, 1, 1);
						screenGraphics2.fillRect(i , j + 1, 1, 1);
					}
					i++;
				}
				m++;

			}
			i = x;
			j++;
		}


		int bytesPerRow = mapWidth >> 3; 
		m = 0;

		i = x;
		j = y;
		screenGraphics2.setColor(0xff, 0, 0);
		for(row = 0; row < mapHeight; row++)
		{
			for(l = 0; l < bytesPerRow; l++)//filas de bytes
			{
				for(int b = 1; b < 129; b = b << 1)
				{
					if((cellFlags[m] & b) != 0)
					{
						screenGraphics2.fillRect(i, j, 1, 1);
					}
					i++;
				}
				m++;

			}
			i = x;
			j++;
		}

		for(int u = 0; u < pieceCount; u++)
		{
			locateSprite(markerIds[u]);
			i=x+curX*1;
			j=y+curY*1;
			// The first marker is drawn white and the rest green. drawRect with size 1 covers a
			// 2x2 pixel square.
			if(u==0){ screenGraphics2.setColor(0xff, 0xff, 0xff);}
			else{screenGraphics2.setColor(0, 0xff, 0);}

			screenGraphics2.drawRect(i, j, 1, 1);
		}
	}

}
