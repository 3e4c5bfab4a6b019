package ralvaria;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
	private Font fontBody;
	private Font fontHighlight;
	private Font fontTitle;
	/**
	 * Element 0 is the title, an empty string when the title is null, and body lines follow, so
	 * topLine counts from 1.
	 */
	private Vector lines;
	private int lineHeight;
	private Vector arrows;
	private int topLine;
	/**
	 * The line count minus how many body lines fit, at least 1. With height 240, headerHeight 24
	 * and lineHeight 20, (240-24-8)/20 = 10 lines fit, so 25 stored lines give 15.
	 */
	private int maxTopLine;
	private int x;
	private int y;
	private int width;
	private int height;
	private int innerHeight;
	private int iconIndex;
	/**
	 * Absolute time on the JourneyCanvas.currentTime clock; it is 0 when no timeout was given and
	 * after any scroll or setTopLine call.
	 */
	protected long deadline;
	private boolean fullScreen;

	/**
	 * Initialise the text panel.
	 */
	public TextPanel(String title, String text, int screenWidth, int screenHeight, 
			boolean isFullScreen, Font fontBody, Font fontHighlight, Font fontTitle, int timeout) {
		lines = new Vector();
		arrows = new Vector();
		topLine = 1;
		maxTopLine = 1;
		x = 0;
		y = 0;
		width = 100;
		height = 100;
		innerHeight = 100;
		iconIndex = 0;
		fullScreen = false;
		init(title, text, screenWidth, screenHeight, isFullScreen, fontBody, fontHighlight, fontTitle, timeout);
	}

	/**
	 * Constructor to display the text across nearly all the screen. 
	 */
	public TextPanel(String title, String text, int x, int y, int width, int height, boolean isFullScreen, 
			Font fontBody, Font fontHighlight, Font fontTitle, int timeout) {
		lines = new Vector();
		arrows = new Vector();
		topLine = 1;
		maxTopLine = 1;
		this.x = 0;
		this.y = 0;
		this.width = 100;
		this.height = 100;
		innerHeight = 100;
		iconIndex = 0;
		fullScreen = false;
		// Passes width and height to init as the screen size with full screen forced on and
		// timeout 0, so the panel starts at the origin, fills width by height and has no deadline.
		init(title, text, width, height, true, fontBody, fontHighlight, fontTitle, 0);
	}
	private void init(String title, String text, int screenWidth, int screenHeight, 
			boolean isFullScreen, Font fontBody, Font fontHighlight, Font fontTitle, int timeout) {
		fullScreen = isFullScreen;
		if (fullScreen) {
			x = 0; 
			y = 0; 
			width = screenWidth;
			height = screenHeight;
		} else {
			// A windowed panel keeps a tenth of the width as margin on each side; on a 240 by 320
			// screen x = 24, width = 192, y = 40 and height = 240, or height 80 at y 106 for a
			// title alone.
			x = screenWidth/10; 
			y = screenHeight/8;
			width = (4*screenWidth)/5;
			if (text == null) {
				// Title only: a short panel in the middle of the screen
				height = screenHeight/4;
				y = screenHeight/3;
			} else {
				height = (3*screenHeight)/4;
			}
		}
		innerHeight = height - JourneyCanvas.headerHeight - 4; // Allow for the title bar
		this.fontBody = fontBody;
		this.fontHighlight = fontHighlight;
		this.fontTitle = fontTitle;
		lineHeight = this.fontBody.getHeight();
		lines.addElement(title == null ? "" : title);
		// Text is wrapped 10 pixels narrower than the panel, and paint starts it at x+6.
		int lineWidth = width - 10;
		iconIndex = 41; // Default icon
		if (text != null) {
			Vector textLines = wrapLines(text, lineWidth, fontBody, fontHighlight);
			for (int i = 0; i < textLines.size(); i++) {
				lines.addElement(textLines.elementAt(i));
			}
		}
		// Allow for the title bar, and scroll arrows if present
		maxTopLine = Math.max(1, lines.size() - (height - JourneyCanvas.headerHeight - 8)/lineHeight); 
		if (timeout <= 0) {
			deadline = 0;
		} else {
			deadline = JourneyCanvas.currentTime+timeout;
		}
	}
	/**
	 * screenWidth is the pixel room for one line; the wrapped vector is copied into an array of
	 * the same length.
	 */
	protected static String[] wrapToArray(String text, int screenWidth, Font fontBody, Font fontHighlight) {
		Vector lines = wrapLines(text, screenWidth, fontBody, fontHighlight);
		String[] stringArray = new String[lines.size()];
		lines.copyInto(stringArray);
		return stringArray;
	}
	/**
	 * Splits the text into paragraphs on newline and words on space, then appends each word plus
	 * one space while the running pixel width stays below screenWidth; otherwise it emits the
	 * buffer as a line and starts again. With screenWidth 90 and words 40 wide each, the sums run
	 * 40, 80, 120, so the third word opens a new line with bufLen 40. Each paragraph closes its
	 * last line.
	 */
	private static Vector wrapLines(String text, int screenWidth, Font fontBody, Font fontHighlight) {
		Vector lines = new Vector(15); 
		Font font = fontBody;
		// Convert text to lines
		StringBuffer buffer = new StringBuffer(40);
		int bufLen = 0;
		DelimitedReader paragraphs = new DelimitedReader(text, "\n");
		while (paragraphs.hasMore()) {
			DelimitedReader words = new DelimitedReader(paragraphs.nextToken(), " ");
			while (words.hasMore()) {
				String nextWord = words.nextToken() + ' ';
				// Only a word that opens a line and begins with '>' is measured in the highlight
				// font; the marker stays in the text for paint to find.
				if (buffer.length() == 0 && nextWord.charAt(0) == '>') {
					font = fontHighlight;
				} else {
					font = fontBody;
				}
				int wrdWid = font.stringWidth(nextWord);
				bufLen += wrdWid;
				if (bufLen < screenWidth) {
					buffer.append(nextWord);
				} else {
					// The check stops a blank line being emitted when the first word of a
					// paragraph is already too wide.
					if (buffer.length() > 0) {
						lines.addElement(buffer.toString());
					}
					bufLen = wrdWid;
					// A word wider than a whole line is cut character by character, each piece
					// ending just before the width would reach screenWidth; the last piece stays
					// in the buffer with a space so the next word can join it.
					if (wrdWid > screenWidth) {
						// Break up an over-long word
						bufLen = 0;
						buffer.setLength(0);
						for (int ix = 0; ix < nextWord.length(); ix++) {
							int chWid = font.charWidth(nextWord.charAt(ix));
							bufLen += chWid;
							if (bufLen < screenWidth) {
								buffer.append(nextWord.charAt(ix));
							} else {
								lines.addElement(buffer.toString());
								buffer.setLength(0);
								buffer.append(nextWord.charAt(ix));
								bufLen = chWid;
							}
						}
						if (buffer.length() > 0) {
							buffer.append(' ');
						}
					} else {
						// Start a new line
						buffer.setLength(0);
						buffer.append(nextWord);
					}
				}
			}
			// Force a new paragraph
			if (buffer.length() > 0) {
				lines.addElement(buffer.toString());
			}
			buffer.setLength(0);
			bufLen = 0;
		}
		return lines;
	}
	protected final void setIcon(int iconIx) {
		iconIndex = iconIx;
	}
	protected final boolean isFullScreen() {
		return fullScreen;
	}
	/**
	 * A true flag moves four lines instead of one.
	 */
	protected final void scrollUp(boolean flag) {
		topLine = Math.max(1, topLine-(flag ? 4 : 1));
		deadline = 0;
		
	}
	protected final void scrollDown(boolean flag) {
		topLine = Math.max(1, Math.min(maxTopLine, topLine+(flag ? 4 : 1)));
		deadline = 0;
	}
	protected final int getTopLine() {
		return topLine;
	}
	protected final void setTopLine(int top) {
		topLine = Math.max(1, Math.min(maxTopLine, top));
		deadline = 0;
	}
	protected final int getLineHeight() {
		return lineHeight;
	}
	/**
	 * Render the text panel.
	 */
	protected final void paint(Graphics g, int borderColor, int bgndColor) {
		// Draw the text panel
		g.setColor(bgndColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
		g.drawRect(x+2, y+2, width-4, height-4);
		// The bar is filled in the border colour and is as tall as the larger of the header and
		// the icon, plus 4 pixels.
		g.fillRect(x+2, y+2, width-4, Math.max(JourneyCanvas.headerHeight, JourneyCanvas.selectedIconSize)+4);
		boolean iconShown = ((iconIndex > 0) && (JourneyCanvas.largeWaypointIcons != null));
		if (iconShown) {
			// The icon sheet holds 8 icons per row, so the default index 41 comes from column 1 of
			// row 5, drawn at 15/16 of the cell size.
			JourneyCanvas.drawImageRegion(g, JourneyCanvas.largeWaypointIcons, iconIndex%8*JourneyCanvas.selectedIconSize, 
					iconIndex/8*JourneyCanvas.selectedIconSize, JourneyCanvas.selectedIconSize*15/16, JourneyCanvas.selectedIconSize*15/16, 
					x+3, y+4+Math.max(JourneyCanvas.headerHeight, JourneyCanvas.selectedIconSize)/2, 
					Graphics.LEFT | Graphics.VCENTER);
		}
		g.setFont(fontTitle);
		// The title is drawn in the background colour so it stands out on the border-coloured bar.
		g.setColor(bgndColor);
		if (iconShown) {
			JourneyCanvas.drawScrollingText(g, (String) lines.firstElement(), x+4+JourneyCanvas.selectedIconSize, 
					y+4+(JourneyCanvas.selectedIconSize-JourneyCanvas.headerHeight)/2, width-8-JourneyCanvas.selectedIconSize, 
					4, 16, true);
		} else {
			JourneyCanvas.drawScrollingText(g, (String) lines.firstElement(), x+4, 
					y+4+(JourneyCanvas.selectedIconSize-JourneyCanvas.headerHeight)/2, width-8, 4, 16, true);
		}
		g.setColor(borderColor);
		// When all stored lines fit in innerHeight, the block moves down by half the spare height;
		// the title element is counted in that total.
		int textY = Math.max(JourneyCanvas.headerHeight, JourneyCanvas.selectedIconSize)+6; // Allow for the title bar
		if (innerHeight > (lineHeight*lines.size())) {
			// Centre the whole text panel
			textY += (innerHeight-(lineHeight*lines.size()))/2;
		}
		g.setFont(fontBody);
		// The arrows slide from y+textY at topLine 1 toward y+height-20 at maxTopLine: with textY
		// 30, height 240, topLine 8 and maxTopLine 15 they sit at y + 30 + 7*190/14 = y + 125.
		// Requiring maxTopLine above 1 keeps the divisor non-zero.
		if (maxTopLine > 1) {
			// Display up/down scroll arrows to indicate that the text is scrollable
			int arrowsY = y+textY+((topLine-1)*(height-textY-20))/(maxTopLine-1);
			if (topLine > 1) {
				g.fillTriangle(x+width-5, arrowsY+9, x+width-10, arrowsY+4, x+width-15, arrowsY+9);
				g.drawLine(x+width-10, arrowsY+4, x+width-5, arrowsY+9);
				g.drawLine(x+width-10, arrowsY+4, x+width-15, arrowsY+9);
				g.drawLine(x+width-15, arrowsY+9, x+width-5, arrowsY+9);
			}
			if (topLine < maxTopLine) {
				g.drawLine(x+width-10, arrowsY+16, x+width-15, arrowsY+11);
				g.drawLine(x+width-10, arrowsY+16, x+width-5, arrowsY+11);
				g.drawLine(x+width-5, arrowsY+11, x+width-15, arrowsY+11);
				g.fillTriangle(x+width-10, arrowsY+16, x+width-15, arrowsY+11, x+width-5, arrowsY+11);
			}
		}
		// Drawing stops at the last line or when a line would come within lineHeight+3 of the
		// panel bottom; empty lines draw nothing but still take up space.
		for (int line = topLine; line < lines.size() && textY < height-lineHeight-3; line++) {
			String text = (String) lines.elementAt(line);
			if (text.length() >= 1) {
				// The '>' left in by wrapLines is dropped, and the body font is restored
				// afterwards for the next line.
				if (text.charAt(0) == '>') {
					g.setFont(fontHighlight);
					g.drawString(text.substring(1), x+6, y+textY, Graphics.TOP | Graphics.LEFT);
					g.setFont(fontBody);
				} else {
					g.drawString(text, x+6, y+textY, Graphics.TOP | Graphics.LEFT);
				}
			}
			textY += lineHeight;
		}
	}
		
	// Constructor for use by subclasses
	protected TextPanel() {
		
	}
	
	/**
	 * Projects the point to a Transverse Mercator easting and northing, with scale factor 0.9996
	 * and a 500000 m false easting, on the ellipsoid chosen by spheroidIndex. The numbers go
	 * through Formatter.formatNumber at precision 0 and are joined by non-breaking spaces.
	 */
	protected static String toGridReference(double latitude, double longitude, int spheroidIndex, int prec) {
		
		int prec2 = 0;
		
		double scalefac = 0;
		double a = 0,b = 0,f = 0,lonorg = 0,E0 = 0,phinot = 0,phirad = 0,lamrad = 0;
		
		// Cases 1 and 2 first move the point with GeoPoint.applyMotion and ecefToGeodetic and
		// replace latitude and longitude with the result; case 3 and the default only set the
		// ellipsoid. formatCoordinate passes only 0 or 1 here.
		switch (spheroidIndex) {
		case 1: // International 1924
			a = 6378388.0; b= 6356911.946; 
			f=(a*a-b*b)/(a*a);
			GeoPoint wgsxyz = new GeoPoint(latitude, longitude, 0);
			wgsxyz.applyMotion(89.5, 93.8, 123.1, 0, 0, Math.toRadians(4.3333333333333334e-05), -1.2e-06);
			wgsxyz.ecefToGeodetic(a, f);
			latitude = wgsxyz.latitude;
			longitude = wgsxyz.longitude;
			break;
		case 2: // Airy 1830
			a = 6377563.396; b= 6356256.91; 
			f=(a*a-b*b)/(a*a);
			GeoPoint gpt = new GeoPoint(latitude, longitude, 0);
			gpt.applyMotion(-446.448, 125.157, -542.060, 
					Math.toRadians(-4.172222222222222e-05), Math.toRadians(-6.861111111111111e-05), Math.toRadians(-0.00023391666666666664), 2.04894e-05);
			gpt.ecefToGeodetic(a, f);
			latitude = gpt.latitude;
			longitude = gpt.longitude;
			break;
		case 3: // Modified Airy
			a = 6377340.189; b= 6356034.447; 
			f=(a*a-b*b)/(a*a);
			break;
		default: //WGS84
			a = 6378137.000; b= 6356752.3141; 
			f=(a*a-b*b)/(a*a);
			break;
		}
        
		scalefac=0.9996;
		phinot = Math.toRadians(0);
		// The zone is ceil((longitude+180)/6), and its central meridian lies 3 degrees inside the
		// zone's eastern edge: longitude -2 gives 178/6 = 29.67, so zone 30 and lonorg -3 degrees.
		lonorg = Math.toRadians(-183+6*(short)Math.ceil((longitude+180)/6));
		E0= 500000;

		phirad = Math.toRadians(latitude);
		lamrad = Math.toRadians(longitude);
	
		double sinlat,coslat,q,manc,nu,rho,eta2,i,ii,iii,iv,v,vi,x,y;
		double b1,db;
	
		b1=Math.tan(phirad);
		sinlat=Math.sin(phirad);
		coslat=Math.cos(phirad);
		q=lamrad-lonorg;
		manc=(a-b)/(a+b);
		// f holds (a*a-b*b)/(a*a), the squared eccentricity, so db is sqrt(1 - e^2 sin^2 lat); rho
		// is the meridional radius of curvature, scaled like nu.
		db=Math.sqrt(1-f*(Math.sin(phirad))*(Math.sin(phirad)));
		nu=a*scalefac/db; 										// nu =af/sqrt[1-e^2(singlat)^2];
		rho=a*scalefac*(1-f)/(db*db*db);
		eta2=nu/rho-1;
		// i is the meridional arc from phinot, expanded in powers of manc; here phinot is 0, so it
		// runs from the equator.
		i=scalefac*b*((manc+1+(5.0/4)*manc*manc+(5.0/4)*manc*manc*manc)*(phirad-phinot)-(3*manc+3*manc*manc+(21.0/8)*manc*manc*manc)*Math.sin(phirad-phinot)*Math.cos(phirad+phinot)+((15.0/8)*manc*manc+(15.0/8)*manc*manc*manc)*Math.sin(2*(phirad-phinot))*Math.cos(2*(phirad+phinot))-(35.0/24)*manc*manc*manc*Math.sin(3*(phirad-phinot))*Math.cos(3*(phirad+phinot)));
		ii=nu*sinlat*coslat/2;
		iii=(nu*sinlat*coslat*coslat*coslat*(5-b1*b1+9*eta2))/24;
		iv=(nu*sinlat*coslat*coslat*coslat*coslat*coslat*(61-58*b1*b1+b1*b1*b1*b1))/720;
		v=nu*coslat;
		vi=(nu*coslat*coslat*coslat*(nu/rho-b1*b1))/6;
		x=E0+v*q+vi*q*q*q+((nu*coslat*coslat*coslat*coslat*coslat*(5+14*eta2-18*b1*b1+b1*b1*b1*b1+-58*b1*b1*eta2))/120)*q*q*q*q*q;
		y=i+ii*q*q+iii*q*q*q*q+iv*q*q*q*q*q*q;
		
		// A zone of 0 or less, which longitude -180 gives, leaves out the "Z" prefix.
		if ((short)Math.ceil((longitude+180)/6) > 0)
			return ("Z" + (short)Math.ceil((longitude+180)/6) + "\u00A0" + Formatter.formatNumber(x, prec2) + "E\u00A0" + Formatter.formatNumber(y, prec2) + "N");
		else
			return (Formatter.formatNumber(x, prec2) + "E\u00A0" + Formatter.formatNumber(y, prec2) + "N");
	}
	// Converts latitude & longitude (in degrees) to X and Y co-ordinates (in metres) relative to the origin of a datum.
	protected static String toOsGridReference(double latitude, double longitude, int prec) {
		double a = 0,b = 0,f = 0,lonorg = 0,N0 = 0,E0 = 0,phinot = 0, scalefac = 0,phirad = 0,lamrad = 0;
		
		// The Airy ellipsoid is projected about 49 degrees north and 2 degrees west at scale
		// 0.9996012717, with false offsets of 400000 m east and -100000 m north.
		a = 6377563.396; b= 6356256.91;
		scalefac=0.9996012717;
		phinot = Math.toRadians(49);
		lonorg = Math.toRadians(-2);
		N0 = -100000;
		E0= 400000;
		f=(a*a-b*b)/(a*a);
	
		// -------------------------------------------------Convert from LatLon to OSGB
			GeoPoint wgs84 = new GeoPoint(latitude, longitude, 0);
			// Uses the same shift parameters as case 2 of toGridReference, so the grid works from
			// the converted latitude and longitude.
			wgs84.applyMotion(-446.448, 125.157, -542.060, 
					Math.toRadians(-4.172222222222222e-05), Math.toRadians(-6.861111111111111e-05), Math.toRadians(-0.00023391666666666664), 2.04894e-05);
			wgs84.ecefToGeodetic(a, f);
			
			phirad = Math.toRadians(wgs84.latitude);
			lamrad = Math.toRadians(wgs84.longitude);
	
		// ----------------------------------------------------------Conversion to GB Grid
		double sinlat,coslat,q,manc,nu,rho,eta2,i,ii,iii,iv,v,vi,x,y;
		double b1,db;
	
		b1=Math.tan(phirad);
		sinlat=Math.sin(phirad);
		coslat=Math.cos(phirad);
		q=lamrad-lonorg;
		manc=(a-b)/(a+b);
		db=Math.sqrt(1-f*(Math.sin(phirad))*(Math.sin(phirad)));
		nu=a*scalefac/db; 										// nu =af/sqrt[1-e^2(singlat)^2];
		rho=a*scalefac*(1-f)/(db*db*db);
		eta2=nu/rho-1;
		i=scalefac*b*((manc+1+(5.0/4)*manc*manc+(5.0/4)*manc*manc*manc)*(phirad-phinot)-(3*manc+3*manc*manc+(21.0/8)*manc*manc*manc)*Math.sin(phirad-phinot)*Math.cos(phirad+phinot)+((15.0/8)*manc*manc+(15.0/8)*manc*manc*manc)*Math.sin(2*(phirad-phinot))*Math.cos(2*(phirad+phinot))-(35.0/24)*manc*manc*manc*Math.sin(3*(phirad-phinot))*Math.cos(3*(phirad+phinot)));
		i+=N0;
		ii=nu*sinlat*coslat/2;
		iii=(nu*sinlat*coslat*coslat*coslat*(5-b1*b1+9*eta2))/24;
		iv=(nu*sinlat*coslat*coslat*coslat*coslat*coslat*(61-58*b1*b1+b1*b1*b1*b1))/720;
		v=nu*coslat;
		vi=(nu*coslat*coslat*coslat*(nu/rho-b1*b1))/6;
		x=E0+v*q+vi*q*q*q+((nu*coslat*coslat*coslat*coslat*coslat*(5+14*eta2-18*b1*b1+b1*b1*b1*b1+-58*b1*b1*eta2))/120)*q*q*q*q*q;
		y=i+ii*q*q+iii*q*q*q*q+iv*q*q*q*q*q*q;
		
		int Easting, Northing, sq1, sq2;
		// Adding 0.5 rounds to the nearest metre for the prec 12 output, while the lettered forms
		// below truncate x and y.
		Easting = (int)(x+0.5); 
		Northing = (int)(y+0.5); 
		
		String eastStr = "", northStr = "", str1 = "n/a";
		String osGridSquare ="";
		
		// Outside 0..700000 E or 0..999999 N the result stays "n/a".
		if(x < 0 || x > 700000 || y < 0 || y >= 1000000) 
		{
			// Do nothing
		}
		else if (prec == 12) {
			str1 =  Easting  + "," + Northing;  
		}
		else
		{
			// The 100 km column and row: x 530000 and y 180000 give 5 and 1, so index 5 + 7*1 = 12
			// ("TQ"), with remainders 30000 and 80000.
			sq1 = (int)x/100000;
			sq2 = (int)y/100000;
			Easting = (int)x%100000;
			Northing = (int)y%100000;
			
			String[] sq = new String[]{
					"SV","SW","SX","SY","SZ","TV","--",
					"--","SR","SS","ST","SU","TQ","TR",
					"--","SM","SN","SO","SP","TL","TM",
					"--","--","SH","SJ","SK","TF","TG",
					"--","--","SC","SD","SE","TA","--",
					"--","NW","NX","NY","NZ","--","--",
					"--","NR","NS","NT","NU","--","--",
					"NL","NM","NN","NO","--","--","--",
					"NF","NG","NH","NJ","NK","--","--",
					"NA","NB","NC","ND","--","--","--"
			};
			
			osGridSquare = sq[sq1+7*sq2];
			// Precision 8 keeps 10 m digits, so that point gives "TQ 3000 8000"; any other prec,
			// such as the 6 from formatCoordinate, keeps 100 m digits padded to 3, which gives "TQ
			// 300 800".
			if (prec == 8) {
				eastStr = "" + Easting/10;
				northStr = "" + Northing/10;
				eastStr = Formatter.pad(eastStr, "0", 4);
				northStr = Formatter.pad(northStr, "0", 4);
				str1 = osGridSquare + "\u00A0" + eastStr + "\u00A0" + northStr;
			} else {
				eastStr = "" + Easting/100;
				northStr = "" + Northing/100;
				eastStr = Formatter.pad(eastStr, "0", 3);
				northStr = Formatter.pad(northStr, "0", 3);
				str1 = osGridSquare + "\u00A0" + eastStr + "\u00A0" + northStr;
			}
		}
		return str1;
	}
	/**
	 * Format codes outside 1 to 5 give "n/a".
	 */
	protected static String formatCoordinate(double latitude, double longitude, int gpsLocationFormat) {
		// Display co-ordinates in the chosen format.
		switch (gpsLocationFormat) {
			case 1: 	// UK OS Grid Reference to 100 m.
				return toOsGridReference(latitude, longitude, 6);
			case 2: 	// UK OS Grid Reference to 10 m.
				return toOsGridReference(latitude, longitude, 8);
			case 3: 	// UK OS Grid easting,northing in metres
				return toOsGridReference(latitude, longitude, 12);
			case 4: 	// UTM in metres on WGS84 spheroid
				return toGridReference(latitude, longitude, 0, 0);
			case 5:		// UTM in metres on the International 1924 spheroid
				return toGridReference(latitude, longitude, 1, 0);
			default:
				return "n/a";
		}
	}
}
