/*
 * Turns captured frames into ranked screen boxes and reads fill levels from bar-shaped regions.
 * Three detectors each build a mask and group it into connected regions with comps. Motion blobs
 * compare two frames on a grid of blocks, colour blobs test a hue on the same grid, and nameplates
 * test single pixels for bright thin strokes. select then merges and scores the results from
 * whichever detectors Params enables, and hpFromRegion measures how far a red fill reaches. Every
 * detector skips any box whose centre falls inside one of the HUD rectangles in Params.
 */
package com.zenratra.ashveilbot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Frame analysis: motion, colour and nameplate blob detection, HUD rejection,
 * candidate scoring and HP-bar estimation.
 */
public final class Vision {
    /**
     * Settings shared by all detectors; a Params object is read on each call, so changing a field
     * affects the next frame.
     */
    public static final class Params {
        public boolean useMotion = true;
        public boolean usePlates = true;
        public boolean useColour = false;
        public int hue = 0;
        public int hueTol = 26;
        public float minSat = .42f, minVal = .22f;
        public int motionThreshold = 24;
        public int sensitivity = 5; // clamped to 1..10 in minArea
        /**
         * Side in pixels of the square cells used by the motion and colour grids; frames narrower
         * or shorter than two cells give no blobs.
         */
        public int block = 8;
        public final List<float[]> hud = new ArrayList<>();
        public Params() {
            // normalised HUD rectangles {x0, y0, x1, y1} ignored by the detectors
            hud.add(new float[]{0,0,.21f,.12f});
            hud.add(new float[]{.68f,0,1f,.11f});
            hud.add(new float[]{.22f,.72f,.72f,1f});
            hud.add(new float[]{0,.92f,.16f,1f});
            hud.add(new float[]{.84f,.86f,1f,1f});
            hud.add(new float[]{.92f,.16f,1f,.88f});
            hud.add(new float[]{0,.46f,.06f,.70f});
        }
    }

    /**
     * Bounds are inclusive pixel coordinates, which is why w() and h() add one.
     */
    public static final class Box {
        public int x0,y0,x1,y1,area; public boolean color,motion,plate; public float score;
        public float cx(){return (x0+x1)*.5f;} public float cy(){return (y0+y1)*.5f;}
        public int w(){return x1-x0+1;} public int h(){return y1-y0+1;}
        @Override public String toString(){return "["+x0+","+y0+","+x1+","+y1+" a="+area+(color?" C":"")+(motion?" M":"")+(plate?" P":"")+" s="+Math.round(score)+"]";}
    }

    /**
     * Bounds are inclusive on every edge, and callers pass only a box centre, so a box may extend
     * into a HUD rectangle and still be kept.
     */
    public static boolean inHud(float nx,float ny,Params p){for(float[] z:p.hud)if(nx>=z[0]&&nx<=z[2]&&ny>=z[1]&&ny<=z[3])return true;return false;}
    /**
     * The weights add up to 256, so white maps to 255 and the shift stays within 0..255.
     */
    static int lum(int c){int r=(c>>16)&255,g=(c>>8)&255,b=c&255;return(r*77+g*151+b*28)>>8;}

    /**
     * Returns -1 for grey pixels, where the hue is undefined. A negative result from the red
     * branch is wrapped by adding 360.
     */
    static float hueOf(int r,int g,int b){int mx=Math.max(r,Math.max(g,b)),mn=Math.min(r,Math.min(g,b)),d=mx-mn;if(d==0)return -1;float h=mx==r?(float)(g-b)/d%6f:mx==g?(float)(b-r)/d+2f:(float)(r-g)/d+4f;h*=60f;return h<0?h+360f:h;}
    /**
     * Hue distance wraps around the circle: with target 10 and pixel hue 350, the raw gap of 340
     * becomes 20 and is compared with hueTol.
     */
    static boolean isColour(int c,Params p){int r=(c>>16)&255,g=(c>>8)&255,b=c&255,mx=Math.max(r,Math.max(g,b)),mn=Math.min(r,Math.min(g,b));if(mx<45)return false;int d=mx-mn;if(d<28||(float)d/mx<p.minSat||(float)mx/255<p.minVal)return false;float h=hueOf(r,g,b);if(h<0)return false;float dd=Math.abs(h-p.hue);if(dd>180)dd=360-dd;return dd<=p.hueTol;}
    /**
     * Higher sensitivity lowers the minimum area. At 5 the fraction is 0.0016/1.75, which for
     * 640x480 gives about 281 pixels; at 1 the fraction is 0.0016/0.75, and at 10 it is 0.0016/3.
     */
    static float minArea(Frame f,Params p){float s=Math.max(1,Math.min(10,p.sensitivity));return (float)f.w*f.h*(0.0016f/(.5f+.25f*s));}

    // 4-connected components of the mask; returns {x0,y0,x1,y1,count} for those with cap <= count <= maxArea
    static List<int[]> comps(boolean[] mask,int w,int h,int cap,int maxArea){List<int[]> out=new ArrayList<>();boolean[] v=new boolean[mask.length];int[] st=new int[w*h];for(int i=0;i<mask.length;i++)if(mask[i]&&!v[i]){int sp=0;st[sp++]=i;v[i]=true;int x0=i%w,x1=x0,y0=i/w,y1=y0,ar=0;while(sp>0){int k=st[--sp];ar++;int x=k%w,y=k/w;if(x<x0)x0=x;if(x>x1)x1=x;if(y<y0)y0=y;if(y>y1)y1=y;if(x>0&&mask[k-1]&&!v[k-1]){v[k-1]=true;st[sp++]=k-1;}if(x<w-1&&mask[k+1]&&!v[k+1]){v[k+1]=true;st[sp++]=k+1;}if(y>0&&mask[k-w]&&!v[k-w]){v[k-w]=true;st[sp++]=k-w;}if(y<h-1&&mask[k+w]&&!v[k+w]){v[k+w]=true;st[sp++]=k+w;}}if(ar>=cap&&ar<=maxArea)out.add(new int[]{x0,y0,x1,y1,ar});} return out;}
    // union-find root lookup with path halving
    static int find(int[] p,int x){while(p[x]!=x){p[x]=p[p[x]];x=p[x];}return x;}

    /**
     * Each block is sampled at stride bs/2, giving 4 samples for bs=8, and it counts as moving
     * when at least max(2, 42% of them) changed luminance by more than motionThreshold. When over
     * 30% of all samples changed, the method returns an empty list. Components are counted in
     * blocks, must cover at least minArea and at most a quarter of the grid, and are scaled back
     * to clamped pixel bounds.
     */
    public static List<Box> motionBlobs(Frame prev,Frame cur,Params p){List<Box> out=new ArrayList<>();if(prev==null||prev.w!=cur.w||prev.h!=cur.h)return out;int bs=p.block,bw=cur.w/bs,bh=cur.h/bs;if(bw<2||bh<2)return out;int st=Math.max(1,bs/2);boolean[] mask=new boolean[bw*bh];int tot=0,moving=0;for(int by=0;by<bh;by++)for(int bx=0;bx<bw;bx++){int ch=0,tt=0;for(int yy=by*bs;yy<by*bs+bs;yy+=st)for(int xx=bx*bs;xx<bx*bs+bs;xx+=st){tt++;int d=lum(cur.argb[yy*cur.w+xx])-lum(prev.argb[yy*cur.w+xx]);if(d<0)d=-d;if(d>p.motionThreshold)ch++;}tot+=tt;moving+=ch;mask[by*bw+bx]=ch>=Math.max(2,(int)(tt*.42f));}if(tot>0&&moving>tot*.30f)return out;int min=Math.max(2,(int)(minArea(cur,p)/(bs*bs)));for(int[] c:comps(mask,bw,bh,min,(int)((float)bw*bh*.25f))){Box b=new Box();b.x0=c[0]*bs;b.y0=c[1]*bs;b.x1=Math.min(cur.w-1,c[2]*bs+bs-1);b.y1=Math.min(cur.h-1,c[3]*bs+bs-1);b.area=c[4]*bs*bs;if(inHud(b.cx()/cur.w,b.cy()/cur.h,p))continue;b.motion=true;out.add(b);}return out;}

    /**
     * A pixel is marked when its luminance is at least 150 and exceeds the mean of its 13x13
     * neighbourhood by at least 22, read from an integral image. At least two of the four
     * directions must also lack two bright pixels in a row, which favours thin strokes. Fragments
     * whose boxes come within 0.9 of the taller height horizontally or 0.35 vertically are merged
     * by union-find over up to 8 passes. Kept boxes are 6 pixels to 7% of frame height tall, 1.2
     * to 16 times wider than tall, and 5 to 80% filled.
     */
    public static List<Box> nameplates(Frame f,Params p){int w=f.w,h=f.h;int[] lm=new int[w*h];for(int i=0;i<lm.length;i++)lm[i]=lum(f.argb[i]);int[] ii=new int[(w+1)*(h+1)];for(int y=0;y<h;y++){int s=0;for(int x=0;x<w;x++){s+=lm[y*w+x];ii[(y+1)*(w+1)+x+1]=ii[y*(w+1)+x+1]+s;}}boolean[] mask=new boolean[w*h];int r=6;for(int y=2;y<h-2;y++)for(int x=2;x<w-2;x++){int l=lm[y*w+x];if(l<150)continue;int x0=Math.max(0,x-r),y0=Math.max(0,y-r),x1=Math.min(w-1,x+r),y1=Math.min(h-1,y+r);int sum=ii[(y1+1)*(w+1)+x1+1]-ii[y0*(w+1)+x1+1]-ii[(y1+1)*(w+1)+x0]+ii[y0*(w+1)+x0];if(l-sum/((x1-x0+1)*(y1-y0+1))<22)continue;int ns=0;if(!(lm[(y-1)*w+x]>=100&&lm[(y-2)*w+x]>=100))ns++;if(!(lm[(y+1)*w+x]>=100&&lm[(y+2)*w+x]>=100))ns++;if(!(lm[y*w+x-1]>=100&&lm[y*w+x-2]>=100))ns++;if(!(lm[y*w+x+1]>=100&&lm[y*w+x+2]>=100))ns++;if(ns>=2)mask[y*w+x]=true;}List<int[]> comps=comps(mask,w,h,4,(int)((float)w*h*.004f));List<Box> cand=new ArrayList<>();for(int[] c:comps){Box b=new Box();b.x0=c[0];b.y0=c[1];b.x1=c[2];b.y1=c[3];b.area=c[4];b.plate=true;cand.add(b);}int n=cand.size();int[] par=new int[n];for(int i=0;i<n;i++)par[i]=i;for(int pass=0;pass<8;pass++){boolean any=false;for(int i=0;i<n;i++)for(int j=i+1;j<n;j++){int ri=find(par,i),rj=find(par,j);if(ri==rj)continue;Box a=cand.get(ri),b=cand.get(rj);int ph=Math.max(a.h(),b.h());float gx=Math.max(4,.9f*ph),gy=Math.max(2,ph*.35f);if(a.x0-gx<=b.x1&&b.x0-gx<=a.x1&&a.y0-gy<=b.y1&&b.y0-gy<=a.y1){a.x0=Math.min(a.x0,b.x0);a.y0=Math.min(a.y0,b.y0);a.x1=Math.max(a.x1,b.x1);a.y1=Math.max(a.y1,b.y1);a.area+=b.area;par[rj]=ri;any=true;}}if(!any)break;}List<Box> merged=new ArrayList<>();for(int i=0;i<n;i++)if(find(par,i)==i)merged.add(cand.get(i));List<Box> out=new ArrayList<>();for(Box b:merged){int bw=b.w(),bh=b.h();if(bh<6||bh>.07f*h||bw<1.2f*bh||bw>bh*16f)continue;float den=b.area/(float)(bw*bh);if(b.area<30||den<.05f||den>.80f||inHud(b.cx()/w,b.cy()/h,p))continue;out.add(b);}return out;}

    /**
     * This works like motionBlobs, but a block needs at least 45% of its samples to match the hue
     * and a blob may cover up to 30% of the grid.
     */
    public static List<Box> colourBlobs(Frame f,Params p){List<Box> out=new ArrayList<>();int bs=p.block,bw=f.w/bs,bh=f.h/bs;if(bw<2||bh<2)return out;int st=Math.max(1,bs/2);boolean[] mask=new boolean[bw*bh];for(int by=0;by<bh;by++)for(int bx=0;bx<bw;bx++){int hit=0,tot=0;for(int yy=by*bs;yy<by*bs+bs;yy+=st)for(int xx=bx*bs;xx<bx*bs+bs;xx+=st){tot++;if(isColour(f.argb[yy*f.w+xx],p))hit++;}mask[by*bw+bx]=hit>=Math.max(2,(int)(tot*.45f));}int min=Math.max(2,(int)(minArea(f,p)/(bs*bs)));for(int[] c:comps(mask,bw,bh,min,(int)((float)bw*bh*.30f))){Box b=new Box();b.x0=c[0]*bs;b.y0=c[1]*bs;b.x1=Math.min(f.w-1,c[2]*bs+bs-1);b.y1=Math.min(f.h-1,c[3]*bs+bs-1);b.area=c[4]*bs*bs;if(inHud(b.cx()/f.w,b.cy()/f.h,p))continue;b.color=true;out.add(b);}return out;}

    /**
     * Each plate box is moved to the strip just below it: a plate 10 pixels high becomes the 22
     * rows under it, clamped to the frame. This changes the caller's Box objects. During merging,
     * after each merge the scan restarts from the first box. Two boxes merge when their centres
     * are closer than m horizontally and 1.4m vertically, where m is at least 40. The merged box
     * takes the larger area, not the sum, and combines the flags.
     */
    public static List<Box> select(Frame f,Params p,List<Box> colour,List<Box> motion,List<Box> plates){List<Box> all=new ArrayList<>();if(p.useColour)all.addAll(colour);if(p.useMotion)all.addAll(motion);if(p.usePlates)all.addAll(plates);if(all.isEmpty())return all;for(Box b:all)if(b.plate){int b2=Math.max(10,(int)(b.h()*2.2f));b.y0=b.y1+1;b.y1=Math.min(f.h-1,b.y1+b2);}boolean chg=true;while(chg){chg=false;for(int i=0;i<all.size()&&!chg;i++)for(int j=i+1;j<all.size();j++){Box a=all.get(i),b=all.get(j);float dx=Math.abs(a.cx()-b.cx()),dy=Math.abs(a.cy()-b.cy()),m=Math.max(40,Math.max(a.w(),a.h())*.7f);if(dx<m&&dy<m*1.4f){a.x0=Math.min(a.x0,b.x0);a.y0=Math.min(a.y0,b.y0);a.x1=Math.max(a.x1,b.x1);a.y1=Math.max(a.y1,b.y1);a.area=Math.max(a.area,b.area);a.color|=b.color;a.motion|=b.motion;a.plate|=b.plate;all.remove(j);chg=true;break;}}}
        // Scores reach at most 130. A motion-only box covering at least 2% of the frame, centred
        // at half width and 55% of the height, scores 45+25+20 = 90. Boxes are sorted highest
        // first.
        float W=f.w,H=f.h;for(Box b:all){float den=Math.min(1,b.area/(0.02f*W*H));float ccx=1-(float)Math.sqrt(((b.cx()-W*.5f)/(W*.5f))*((b.cx()-W*.5f)/(W*.5f))+((b.cy()-H*.55f)/(H*.5f))*((b.cy()-H*.55f)/(H*.5f)));b.score=(b.motion?45:0)+(b.plate?22:0)+(b.color?18:0)+den*25+Math.max(0,ccx)*20;}Collections.sort(all,new Comparator<Box>(){@Override public int compare(Box a,Box b){return Float.compare(b.score,a.score);}});return all;}

    public static float hpFromRegion(Frame f,float nx0,float ny0,float nx1,float ny1){return hpFromRegion(f,nx0,ny0,nx1,ny1,false);}

    /**
     * Corners may be given in any order and are clamped to the frame. Regions under 5 columns wide
     * or 3 rows high return -1. Each row with more than one red pixel records how far its
     * rightmost red pixel reaches: with width 100 and the last red pixel at x0+59 that is 0.6. The
     * result is the middle of the sorted rows (the upper one of the two for an even count), or -1
     * when fewer than two rows qualify.
     */
    public static float hpFromRegion(Frame f,float nx0,float ny0,float nx1,float ny1,boolean vertical){int x0=(int)(Math.min(nx0,nx1)*f.w),x1=(int)(Math.max(nx0,nx1)*f.w),y0=(int)(Math.min(ny0,ny1)*f.h),y1=(int)(Math.max(ny0,ny1)*f.h);x0=Math.max(0,x0);y0=Math.max(0,y0);x1=Math.min(f.w-1,x1);y1=Math.min(f.h-1,y1);if(x1-x0<4||y1-y0<2)return -1;if(vertical)return verticalFill(f,x0,y0,x1,y1);List<Float> ratios=new ArrayList<>();for(int y=y0;y<=y1;y++){int last=-1,hit=0;for(int x=x0;x<=x1;x++){int c=f.argb[y*f.w+x],r=(c>>16)&255,g=(c>>8)&255,b=c&255;if(r>90&&r-g>40&&r-b>35){last=x;hit++;}}if(hit<=1||last<0)continue;ratios.add((last-x0+1)/(float)(x1-x0+1));}if(ratios.size()<2)return -1;Collections.sort(ratios);return ratios.get(ratios.size()/2);}

    // A vertical bar fills from its bottom edge upward: each column's fill is its
    // depth below the topmost red pixel. Per-column median as in the horizontal
    // case, with a stricter red test.
    static float verticalFill(Frame f,int x0,int y0,int x1,int y1){int span=y1-y0+1;List<Float> ratios=new ArrayList<>();for(int x=x0;x<=x1;x++){int top=-1;for(int y=y0;y<=y1;y++){int c=f.argb[y*f.w+x],r=(c>>16)&255,g=(c>>8)&255,b=c&255;if(r>105&&r-g>55&&r-b>45){top=y;break;}}if(top<0)continue;ratios.add((y1-top+1)/(float)span);}if(ratios.size()<2)return -1;Collections.sort(ratios);return Math.min(1,ratios.get(ratios.size()/2));}
}
