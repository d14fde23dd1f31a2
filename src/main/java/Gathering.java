/*
 * Animates a texture-mapped swirl behind pages of text, as an applet with a looping sound. init
 * loads the background image into a masked pixel array, sizes the grid and wraps buf24 in a
 * MemoryImageSource, and start runs run on its own thread. Each frame, swirlGrid derives grid
 * texture coordinates from the time since the page began, and gridRender maps the texture into
 * buf24. run then blends that with the previous frame and draws lines and text onto the offscreen
 * efx, which paint copies to the screen. Every 8569 ms newInfo loads the next page, resets that
 * clock and rerandomizes the swirl.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class Gathering extends Applet implements Runnable {

  AudioClip au;

  // members
  private Thread m_Gathering = null;
  /**
   * Background pixels after init masks them to 0x00f8f8ff; gridRender indexes it as a 128x128
   * image, so indices run from 0 to 16383.
   */
  int [] texture;
  /**
   * Pixel array behind src and buf: each frame's render is written here, then blended in place.
   */
  int [] buf24;
  int [] prev24;
  Image buf;
  Image bg;
  MemoryImageSource src;
  Image efx;
  Graphics txt;
  Font font;
  Font font2;
  int paramPos;
  String xparam =
    "\n"+
    "\n"+
    "GROUPA & GROUPB & GROUPC\n"+
    "the gathering 1998 invitation\n"+
    "\n"+
    "\n"+
    "bitsmith/groupb\n"+
    "glowfox/groupc\n"+
    "\n"+
    "\n"+
    "\n"+
    "\n"+
    "be there\n"+
    "\n"+
    "\n"+
    "\n"+
    "";
  /**
   * The eight text rows on screen. The constructor fills them with empty strings so drawing and
   * measuring never see null before the first page.
   */
  String[] info;
  /**
   * Row widths in font and font2, used to centre each row as (360-width)/2.
   */
  int[] infoW;
  int[] infoW2;
  int frames;
  /**
   * t0 is when the current page began and t1 is the current frame time; their difference drives
   * every timed effect.
   */
  long t0, t1;

  // distortion parameters, randomized on every new page of text
  float ga=-1.0F;
  float gb;
  float gu=-1.0F;
  float gv=-1.0F;
  float gq=1.0F;
  float gw=0.12F;

  String param =
    "\n"+
    "groupa & groupb & groupc invite you to\n"+
    "the gathering 1998\n"+
    "\n"+
    "vikingskipet, hamar\n"+
    "norway\n"+
    "april 8th 08:00 - 12th 16:00\n"+
    "\n"+
    "\n"+
    "the one and only easter-party\n"+
    "is going to be held again!\n"+
    "\n"+
    "cool athmosphere,\n"+
    "smooth organizing\n"+
    "dozens of competitions\n"+
    "\n"+
    "just in case you decide to\n"+
    "pop out of the partyplace\n"+
    "the scandinavian winter is\n"+
    "at it's best during the easter\n"+
    "\n"+
    "the beautiful sunny town of hamar\n"+
    "has to offer all the things\n"+
    "a party animal needs\n"+
    "\n"+
    "the entrance fees are as follows:\n"+
    "males - 300nok\n"+
    "females - 150nok\n"+
    "\n"+
    "all norwegian tickets sold out\n"+
    "all swedish tickets sold out\n"+
    "other foreigners can buy their tickets on site\n"+
    "\n"+
    "bustrips and others are organized\n"+
    "visit the web for more info\n"+
    "\n"+
    "naturally we have\n"+
    "top quality audiovisual equipment\n"+
    "for the competitions\n"+
    "\n"+
    "what about prizes then?\n"+
    "\n"+
    "Total prizes is $20 000 in cash\n"+
    "and over $40 000 in total.\n"+
    "\n"+
    "SGI gives away \n"+
    "the super-dupa-main-prize of an SGI O2.\n"+
    "\n"+
    "\n"+
    "need more information?\n"+
    "visit the official website at\n"+
    "http://www.partyplace.example\n"+
    "\n"+
    "see you at\n"+
    "the gathering 1998\n"+
    "\n"+
    "\n"+
    "invi posse:\n"+
    "\n"+
    "bitsmith/groupb\n"+
    "tinkerer/groupc\n"+
    "glowfox/groupc\n"+
    "nodeman/groupd\n"+
    "\n"+
    "";

  // constructor
  public Gathering() {
    super();

    t1=System.currentTimeMillis();
    t0=t1;
    
    info=new String[8];
    infoW=new int[info.length];
    infoW2=new int[info.length];

    // Counts i down from 7 to 0.
    for(int i=info.length; --i>=0; ) {
      info[i]="";
    }
  }

  // methods
  void getInfoMetrics() {
    FontMetrics m=getFontMetrics(font);
    FontMetrics m2=getFontMetrics(font2);
    for(int i=info.length; --i>=0; ) {
      infoW[i]=m.stringWidth(info[i]);
      infoW2[i]=m2.stringWidth(info[i]);
    }
  }
  
  // Applet methods
  public void init() {
    // Plays from start and loops until stop.
    au = getAudioClip(getDocumentBase(), "tg98.au");

    resize(360,176);
    efx=createImage(360,176);

    font=new Font("Courier",Font.PLAIN,12);
    font2=new Font("Helvetica",Font.BOLD|Font.ITALIC,14);
    // 360*176 packed RGB pixels each; the grid code writes them as 8-pixel runs.
    buf24=new int[360*176];
    prev24=new int[360*176];

    src=new MemoryImageSource(360,176,
      new DirectColorModel(24,0xff0000,0xff00,0xff), buf24, 0, 360);
    buf=createImage(src);
    bg=getImage(getDocumentBase(),"tg98.jpg");
    texture=getPixels(bg);
    
    int i=texture.length;
    while(--i>=0) {
      // Drops alpha and the low three bits of red and green, the same mask applied after each
      // blend.
      texture[i]&=0x00f8f8ff;
    }
    
    // 360x176 gives a 45x22 grid of 8x8 blocks.
    initGrid(360,176);
  }

  public void destroy() {
  }

  public void update(Graphics g) {
    paint(g);
  }
   
  public void paint(Graphics g) {
    g.drawImage(efx, 0, 0, null);
  }

  public void start() {
    if(au!=null) {
      au.loop();
    }
    if(m_Gathering == null) {
      m_Gathering = new Thread(this);
      m_Gathering.start();
    }
  }

  public void stop() {
    if(au!=null) {
      au.stop();
    }
    if(m_Gathering != null) {
      // Clearing m_Gathering also ends the loop in run, which tests it every frame.
      m_Gathering.stop();
      m_Gathering = null;
    }
  }

  public void run() {
    Graphics g=getGraphics();
    frames=0;

    // main effect
    Graphics e=efx.getGraphics();
    e.setColor(Color.black);
    e.fillRect(0,0,360,176);
    paramPos=0;
    while (m_Gathering != null) {
      t1=System.currentTimeMillis();

      // Starts a new page once the current one has been shown for 8569 ms; this also resets t0, so
      // the timed effects below restart.
      if(t1-t0>8569) newInfo();

      // keep the previous frame for blending
      System.arraycopy(buf24,0,prev24,0,buf24.length);

      // Called before gridRender, which reads the coordinates it just wrote.
      swirlGrid(t1-t0);

      gridRender(buf24,texture);
      
      // blend with the previous frame (1/8 new, 7/8 old)
      int i=prev24.length; 
      while(--i>=0) {
        int pix=prev24[i]; 
	// Computes (new + 7*old)/8 per pixel. For a channel with old 80 and new 0, this gives
	// (0+560)>>3 = 70, so unrefreshed pixels fade by an eighth per frame.
	buf24[i]=((buf24[i]+(pix<<3)-pix)>>3) &0x00f8f8ff;
      }
      
      // Makes the next drawImage read buf24 again instead of a cached copy.
      buf.flush();
      
      e.drawImage(buf,0,0,null);
      
      // text effects
      Graphics gt=e.create();
      gt.setFont(font2);
      gt.setColor(Color.black);
      // The line count starts at 300 and drops by one every 23 ms, clamped to 26..160. It stays at
      // 160 until about 3220 ms and reaches the floor of 26 at about 6440 ms.
      int RainLn=(int)(300-(t1-t0)/23);
      if(RainLn>160) RainLn=160;
      if(RainLn<26) RainLn=26;
      while(--RainLn>=0) {
        // black lines
        int x=(int)(360*Math.random());
	  gt.drawLine(x,0,x,176);
      }

      // rows to screen
      e.setFont(font);
      e.setColor(Color.white);
      // Jitter amplitude: 0 for the first 800 ms, then it grows by 1 every 900 ms up to 3 at 3500
      // ms.
      double pStr=(t1-t0-800)/900.0;
      if(pStr<0) pStr=0;
      if(pStr>3) pStr=3;
      for(int i2=0; i2<info.length; i2++) {
        int x=(int)(pStr*Math.random());
	int y=20+i2*20+(int)(pStr*Math.random());
        // Black font2 shadow through gt, one pixel left of the white row and above it, shaking
        // vertically by 0..3 pixels.
        gt.drawString(info[i2],(360-infoW2[i2])/2+x-1
          ,17+i2*20+(int)(4*Math.random()));
        e.drawString(info[i2],(360-infoW[i2])/2+x
          ,y);
      }
      gt.dispose();

      frames++;
      paint(g);
      
      // wait
      try {
        Thread.sleep(10);
      } catch (InterruptedException e2) {
        stop();
      }

    }
    if(au!=null) {
      au.stop();
    }
  }

  /**
   * Takes up to eight newline-separated rows from param, starting at paramPos. When no newline is
   * left, the rest of param becomes the last row and paramPos wraps to 0, ending the page early.
   * Because param ends in a newline, that last row is empty.
   */
  void newInfo() {
    t0=t1;
    for(int i=0; i<info.length; i++) info[i]="";
    for(int i=0; i<info.length; i++) {
      int nl=param.indexOf('\n',paramPos);
      if(nl==-1) {
        info[i]=param.substring(paramPos);
	paramPos=0;
	break;
      }
      else {
	info[i]=param.substring(paramPos,nl);
	paramPos=nl+1;
      }	  
    }	
    getInfoMetrics();
    ga=(float)Math.random()*2-1;
    gb=(float)Math.random()*2-1;
    gu=(float)Math.random()*2-1;
    gv=(float)Math.random()*2-1;
    // Multiplying three randoms keeps most values near 0 but allows up to 8, so wide twists are
    // rare.
    gq=(float)(Math.random()*Math.random()*Math.random())*8;
    gw=(float)(Math.random()*Math.random()*Math.random())*8;
  }
  
  // AppletInfo
  public String getAppletInfo() {
    return("Name: Gathering\r\n" +
           "Author: bitsmith\r\n" +
           "Email: bitsmith@mail.example");
  }

  // utilities
  int[] getPixels(Image img) {
    MediaTracker tr=new MediaTracker(this);
    tr.addImage(img,123);
    try {
      tr.waitForID(123);
    } catch(java.lang.InterruptedException e) {}

    // Both sizes are known only after the tracker has waited for the load.
    int w=img.getWidth(null);
    int h=img.getHeight(null);
    int[] pix=new int[w*h];
    try {
      PixelGrabber pg=new PixelGrabber(img,0,0,w,h,pix,0,w);
      pg.grabPixels();
    } catch(Exception e) {
      System.out.println("grab fail");
    }
    return pix;
  }

  // grid
  public int gridX, gridY, gridBlkW;
  public int[] gridData;
    
  public void initGrid(int width, int height) {
    // Rounds up to whole 8-pixel blocks; the grid keeps one more corner than blocks on each axis.
    gridX=(width+7)>>3;
    gridY=(height+7)>>3;
    // One (u,v) pair per corner; gridBlkW is the number of ints in one corner row, 92 for a
    // 360-wide screen.
    gridData=new int[(gridX+1)*(gridY+1)*2];
    gridBlkW=(gridX+1)*2;
  }
  
  // texture-maps each 8x8 block by interpolating the texture coordinates
  // stored at its four grid corners
  public void gridRender(int buf[], int tex[]) {
    int DX10, DY10;
    for(int y=0; y<gridY; y++) {
      for(int x=0; x<gridX; x++) {
      
      // Offset of the block's top-left pixel: y*8 scanlines of gridX*8 pixels, plus x*8. This
      // matches buf's layout only because the width is gridX*8.
      int addr=((y*gridX)<<6)+(x<<3);
      int addrp=y*gridBlkW+x*2;
      int x00=gridData[addrp];
      int y00=gridData[addrp+1];
      int x10=gridData[addrp+2];
      int y10=gridData[addrp+3];
      int x01=gridData[addrp+gridBlkW];
      int y01=gridData[addrp+1+gridBlkW];
      int x11=gridData[addrp+2+gridBlkW];
      int y11=gridData[addrp+3+gridBlkW];
      // Per-row steps of the block's left and right edges, each 1/8 of the edge's span.
      int dx01=(x01-x00)>>3;
      int dy01=(y01-y00)>>3;
      int dx11=(x11-x10)>>3;
      int dy11=(y11-y10)>>3;
        
      for(int row=0; row<8; row++) {
        int x00p=x00;
        int y00p=y00;
        // Step across the current row, 1/8 of the distance between its edges, so the block is
        // interpolated bilinearly.
        DX10=(x10-x00)>>3;
	DY10=(y10-y00)>>3;
        x00+=dx01;
	y00+=dy01;
	x10+=dx11;
	y10+=dy11;
	
        // Coordinates carry 17 fraction bits: u>>17 gives a column 0..127, and (v>>10)&16256 gives
        // 128 times a row 0..127.
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        buf[addr++]=tex[((x00p>>17)&127)+((y00p>>10)&16256)];
	y00p+=DY10; x00p+=DX10;
        // Skips the rest of the scanline to reach the same column on the next one.
        addr+=(gridX-1)<<3;
        
      }
    }}
  }
  
  // swirls the grid's texture coordinates around the centre over time
  void swirlGrid(long dt0) {
    float dt=dt0*0.001F;
    float u=gu;
    float v=gv;
    int addr=0;
    // Seconds since the page began, minus 0.7, clamped to 0..8. For the first 0.7 s ax is 0, so
    // every corner maps to the same texel and the screen is a single colour.
    float amplY=(float)Math.max(Math.min(dt-0.7,8),0);
    // 131072 is 2^17, turning the scaled rotation into gridRender's fixed-point texture
    // coordinates.
    float ax=9*amplY*131072;
    // Corners step from (gu,gv) by 2/(n+1), so with 45 blocks x spans about 1.96 units.
    float rstepX=2.0F/(gridX+1);
    float rstepY=2.0F/(gridY+1);
    for(int y=0; y<=gridY; y++) { 
      float x=u;
      for(int x1=0; x1<=gridX; x1++) {

        // Corners farther from the origin get a larger angle, and the angle oscillates over time
        // through ga and advances steadily through gb.
        float dst=(x*x+v*v)*amplY*0.125f;
        float ang=(float)(dst*Math.cos(dt*ga)+dt*gb);

        // Separate gq and gw factors give the sine and cosine different angles, so the map can
        // stretch as well as rotate.
        float ccos=(float)Math.cos(ang*gq)*ax;
        float csin=(float)Math.sin(ang*gw)*ax;
        float rx=(x*ccos-v*csin);  
        float ry=(x*csin+v*ccos); 
	gridData[addr]=(int)rx+45219840;
	gridData[addr+1]=(int)ry+43581440;
	addr+=2;
	
	x+=rstepX;
      }
      v+=rstepY;
    }
  }
  
 
}
