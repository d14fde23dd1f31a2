import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Test;

// Hosts the applet in the stand-in host on the built page, as a user starts it.
@SuppressWarnings("removal")
public class GatheringTest {

  AppletViewer viewer;
  Gathering applet;

  Gathering host() throws Exception {
    viewer=new AppletViewer("target/classes/Gathering.html");
    Gathering g=applet=(Gathering)viewer.applet;
    // stop() kills the thread wherever it is: let it get past its first frames
    waitFor(() -> g.frames>2);
    return g;
  }

  // Killed inside the toolkit's drawing lock, the thread would leave that lock held. Holding
  // the frame image's monitor parks it in buf.flush(), outside that lock, before stop().
  static void stop(Gathering g) throws InterruptedException {
    synchronized(g.buf) {
      Thread.sleep(200);
      g.stop();
    }
  }

  @After
  public void close() throws InterruptedException {
    stop(applet);
    viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for(int i=0; i<1000 && !done.getAsBoolean(); i++) Thread.sleep(5);
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void introPlaysTheTexture() throws Exception {
    Gathering g=host();
    assertTrue(g.texture.length>=128*128);
    for(int t : g.texture) assertEquals(0, t&0xff070700);
    waitFor(() -> g.frames>60);
    int[] px=new int[360*176];
    new PixelGrabber(g.efx,0,0,360,176,px,0,360).grabPixels();
    Map<Integer,Integer> seen=new HashMap<>();
    int top=0;
    for(int p : px) {
      if(seen.merge(p&0xffffff,1,Integer::sum)>seen.getOrDefault(top,0)) top=p&0xffffff;
    }
    // the blend reaches the texel within 64 in red and green, within 8 in blue
    for(int s=0; s<24; s+=8) {
      int d=(g.texture[0]>>s&255)-(top>>s&255);
      assertTrue(d>=0 && d<(s==0 ? 8 : 64));
    }
  }

  @Test
  public void textPagesThroughTheInvitation() throws Exception {
    Gathering g=host();
    String[] lines=g.param.split("\n",-1);
    g.t0-=9000;
    waitFor(() -> lines[1].equals(g.info[1]));
    stop(g);
    int p=8;
    for(int n=0; n<=lines.length/8+1; n++) {
      float[] old={g.ga,g.gb,g.gu,g.gv,g.gq,g.gw};
      g.newInfo();
      float[] now={g.ga,g.gb,g.gu,g.gv,g.gq,g.gw};
      for(int i=0; i<old.length; i++) assertNotEquals(old[i], now[i], 0F);
      for(int i=0; i<8; i++, p++) assertEquals(p<lines.length ? lines[p] : "", g.info[i]);
      if(p>=lines.length) p=0;
    }
    // read past the last line and back from the top to its second page
    assertEquals(lines[8], g.info[0]);
  }

  @Test
  public void soundLoopsWhileTheAnimationRuns() throws Exception {
    Gathering g=host();
    AudioClip clip=g.au;
    assertNotNull(clip);
    StringBuffer calls=new StringBuffer();
    g.au=new AudioClip() {
      public void play() { calls.append("play "); clip.play(); }
      public void loop() { calls.append("loop "); clip.loop(); }
      public void stop() { calls.append("stop "); clip.stop(); }
    };
    stop(g);
    assertTrue(calls.toString().startsWith("stop "));
    Thread.sleep(200);
    int f=g.frames;
    Thread.sleep(200);
    assertEquals(f, g.frames);
    calls.setLength(0);
    // count the graphics that each frame creates and does not dispose
    int[] open={0};
    g.efx=new BufferedImage(360,176,BufferedImage.TYPE_INT_RGB) {
      public Graphics getGraphics() {
        return new DebugGraphics(super.getGraphics()) {
          public Graphics create() {
            open[0]++;
            return new DebugGraphics(super.create()) {
              public void dispose() { open[0]--; super.dispose(); }
            };
          }
        };
      }
    };
    g.start();
    assertEquals("loop ", calls.toString());
    waitFor(() -> g.frames>f+2);
    stop(g);
    assertEquals(0, open[0]);
  }

  @Test
  public void gridMapsTheSwirledTexture() throws Exception {
    Gathering g=host();
    stop(g);
    int[] tex=new int[128*128];
    for(int i=tex.length; --i>=0; ) tex[i]=i;
    int[] out=new int[360*176];
    Arrays.fill(out,-1);
    // no swirl in the first 0.7 s of a page: one texel everywhere
    g.swirlGrid(500);
    g.gridRender(out,tex);
    for(int p : out) assertEquals(out[0], p);
    assertTrue(out[0]>=0);
    Arrays.fill(out,-1);
    g.swirlGrid(5000);
    g.gridRender(out,tex);
    Set<Integer> texels=new HashSet<>();
    for(int p : out) {
      assertTrue(p>=0);
      texels.add(p);
    }
    assertTrue(texels.size()>100);
  }
}
