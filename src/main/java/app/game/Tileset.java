/*
 * Renders a stack of layers into a viewport: plain image layers repeated side by side, and
 * tile-map layers drawn either straight to the screen or through an off-screen circular buffer
 * that layers may share. init sizes the per-layer arrays, addLayer attaches an image, and
 * loadLayer attaches tile data and builds the buffer; paint or drawLayer(FRONT) then walks the
 * layers back to front. A buffered layer caches the tile range already in its buffer, so each draw
 * renders only newly exposed rows and columns through drawRegion and blits the buffer in up to
 * four wrapped pieces through drawTile. Tile size, shift and mask come from viewport entries that
 * init leaves zero.
 */
package app.game;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-layer data sits in parallel arrays indexed by layer number, all sized by init; the public
 * methods do not range-check layer indices, so they must be below layerCount.
 */
public final class Tileset
{
    /**
     * Set by init and required, together with initialized, before drawLayer treats a layer without
     * tile data as an image layer.
     */
    private boolean allocated;
    /**
     * Checked by addLayer, loadLayer, resetLayer and drawLayer, which do nothing while it is
     * false.
     */
    public boolean initialized=false;
    public int layerCount; // number of layers

    // layer state indices
    private static final int LF_VISIBLE                        =0;
    private static final int LF_ACTIVE                         =1;
    private static final int LF_W                              =2;          // width in tiles
    private static final int LF_H                              =3;          // height in tiles
    private static final int LF_PIXEL_W                        =4;          // width in pixels
    private static final int LF_PIXEL_H                        =5;          // height in pixels
    private static final int LF_BUFFER_LAYER                   =6;          // layer owning the circular buffer
    private static final int LF_WIMAGE                         =7;          // buffer image width
    private static final int LF_HIMAGE                         =8;          // buffer image height
    private static final int LF_F_COLUMN                       =9;          // column of 'from'tiles to fill the buffer, -1=nothing
    /**
     * With LF_F_COLUMN and the LF_T_ entries this is the inclusive tile range last rendered into
     * the buffer; drawLayer compares it with the range the camera now needs and renders only the
     * difference, and -1 forces a full refill.
     */
    private static final int LF_F_ROW                          =10;         //
    private static final int LF_T_COLUMN                       =11;         // column of 'to'tiles to fill the buffer, -1=nothing
    private static final int LF_T_ROW                          =12;         //
    /**
     * Per-layer camera in layer pixels; tiled drawing scrolls by it, and for an image layer it is
     * the layer's position compared against the viewport camera.
     */
    private static final int LF_CAM_X                          =13;
    private static final int LF_CAM_Y                          =14;
    private static final int LF_OPTIONS                        =15;         // layer option flags
    private static final int LFLAGS_COUNT                      =16;         // layer state flags count

    // viewport indices
    private static final int VLF_VIEW_W                        =0;          // viewport width
    private static final int VLF_VIEW_H                        =1;          // viewport height
    private static final int VLF_TILE_W                        =2;          // tile width
    /**
     * Shifts stand in for division by the tile size and cleared mask bits round down to a whole
     * tile, which is exact only for power-of-two tiles with shift = log2(size) and mask = size -
     * 1.
     */
    private static final int VLF_TILE_WSHIFT                   =3;          // tile width shift
    private static final int VLF_TILE_WMASK                    =4;          // tile width mask
    private static final int VLF_TILE_H                        =5;          // tile height
    private static final int VLF_TILE_HSHIFT                   =6;          // tile height shift
    private static final int VLF_TILE_HMASK                    =7;          // tile height mask
    /**
     * Viewport camera set by setCameraPosition; within this class only the image-layer path of
     * drawLayer reads it, while tiled layers scroll by their own LF_CAM_X and LF_CAM_Y.
     */
    private static final int VLF_VCAM_X                        =8;
    private static final int VLF_VCAM_Y                        =9;

    // layer option flags
    private static final int H_CIRCULAR                        =0x0001;
    private static final int V_CIRCULAR                        =0x0002;
    private static final int BUFFERED                          =0x0004;     // layer is maintained in a buffer in order to repeat tiles.
    private static final int H_REPEAT                          =0x0010;
    private static final int V_REPEAT                          =0x0020;
    private static final int FILL_EMPTY_TILES                  =0x0080;

    /**
     * Passed as nLayer to drawLayer to draw every layer except excludedLayer, back to front.
     */
    private static final int FRONT                             =-1;

    /**
     * Index [layer][0] holds one tile id byte per cell in row order (x + y * width) and [1] holds
     * per-cell flip flags or null; a null [0] makes drawLayer treat the layer as an image layer.
     */
    public byte layerData[][][];
    /**
     * One image per layer: an image layer's picture, or the circular buffer, either owned or the
     * same object as the owning layer's; layerGraphics holds the matching Graphics used to render
     * into the buffer.
     */
    public Image layerImages[][];
    public Graphics layerGraphics[][];
    /**
     * Sprite2 that drawRegion asks to draw each tile id as a module.
     */
    public Sprite2 layerRenderers[];

    public int viewport[]; // viewport parameters
    /**
     * Rows of LFLAGS_COUNT ints, null until addLayer or loadLayer creates them; paint reads every
     * row, so each index below layerCount has to be added or loaded first.
     */
    public int layerState[][];

    private int pendingCount = 0;

    /**
     * Layer skipped when drawing with FRONT; -1 skips none.
     */
    private int excludedLayer = -1;
    private int prevLayer = -1;

    public int offsetX[];           // per-layer offsets
    public int offsetY[];

    /**
     * Origin given to init: addLayer stores it as a layer's initial pixel size, and the
     * image-layer path adds it to the viewport camera to get the far drawing limit.
     */
    private int originX;
    private int originY;

    /**
     * Must be called first: it sizes all per-layer arrays to nLayers with every layer state null,
     * and calling it again discards every loaded layer.
     */
    public final void init(int nLayers, int vx0, int vy0, int vw, int vh)
    {
        allocated = true;
        layerCount = nLayers;

        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerData = new byte[layerCount][2][];
        layerRenderers = new Sprite2[layerCount];

        offsetX=new int[layerCount];
        offsetY=new int[layerCount];

        layerState = new int[layerCount][];
        viewport = new int[10];

        originX = vx0;
        originY = vy0;

        viewport[VLF_VIEW_W] = vw;
        viewport[VLF_VIEW_H] = vh;

        initialized = true;
    }

    /**
     * Registers an image layer: having no tile data, it is drawn by drawLayer as img repeated
     * horizontally at the layer camera; the pixel size fields hold the init origin until loadLayer
     * replaces them.
     */
    public final void addLayer(int nlevel, Image img, int offx, int offy)
    {
        if( !initialized) return;
        layerImages[nlevel][0] = img;
        setOffset(nlevel, offx, offy);
        // A fresh zeroed row clears all option flags and sets the buffer-layer index to 0.
        layerState[nlevel]= new int[LFLAGS_COUNT];

        layerState[nlevel][LF_PIXEL_W]=originX;
        layerState[nlevel][LF_PIXEL_H]=originY;
        layerState[nlevel][LF_CAM_X]=0;
        layerState[nlevel][LF_CAM_Y]=0;
        layerState[nlevel][LF_VISIBLE]=1;
        layerState[nlevel][LF_ACTIVE]=1;

    }

    public final void setCameraPosition(int px, int py)
    {
        viewport[VLF_VCAM_X]=px;
        viewport[VLF_VCAM_Y]=py;
    }

    /**
     * True if any bit of nFlags is set, so a combined mask such as H_CIRCULAR|H_REPEAT tests for
     * either flag.
     */
    public final boolean hasFlag(int nLayer, int nFlags)
    {
        return ( (layerState[nLayer][LF_OPTIONS] & nFlags) != 0);
    }

    private final void setFlag(int nLayer, int npatt, boolean bset)
    {
        // XOR with all ones is bitwise NOT, so the clearing branch removes only the npatt bits and
        // leaves the other options intact.
        if( bset==true)
            layerState[nLayer][LF_OPTIONS] = (layerState[nLayer][LF_OPTIONS] | npatt);
        else
            layerState[nLayer][LF_OPTIONS] = (layerState[nLayer][LF_OPTIONS] & (0xFFFFFFFF ^ npatt) );

    }

    public final void setOffset(int nLayer, int x, int y)
    {
        offsetX[nLayer] = x;
        offsetY[nLayer] = y;
    }

    /**
     * Attaches tile data: tileExtra starts with width and height as little-endian shorts, tiles
     * has one id per cell and flags may be null. An nBufferedLayer below 0 draws straight to the
     * screen, one equal to nLayer creates this layer's own buffer, and any other value shares that
     * layer's buffer, which must already be loaded.
     */
    public final void loadLayer(int nLayer, byte tileExtra[], byte tiles[], byte flags[],
                                    Sprite2 renderer, int nBufferedLayer, int nOps, int nXSpeed, int nYSpeed)
    {
        if( !initialized) return;

        // Resetting without freeing images keeps the image slot, so an existing buffer of the
        // right size is reused below, while state, camera and options start again from zero.
        resetLayer(nLayer, false);

        layerData[nLayer][0]=tiles;
        layerData[nLayer][1]=flags;

        int state[]=layerState[nLayer];
        int vp[]=viewport;

        state[LF_W]=GameEngine.readShortLE(tileExtra, 0); // width in tiles
        state[LF_H]=GameEngine.readShortLE(tileExtra, 2); // height in tiles

        // For example 40 x 12 tiles of 16 x 16 pixels give a 640 x 192 pixel layer.
        state[LF_PIXEL_W]=state[LF_W]*vp[VLF_TILE_W];
        state[LF_PIXEL_H]=state[LF_H]*vp[VLF_TILE_H];

        layerRenderers[nLayer]=renderer;

        // create the buffer image for circular layers
        if(nBufferedLayer>=0)
        {
            try
            {
                state[LF_BUFFER_LAYER]=nBufferedLayer;
                // Rounds the viewport down to whole tiles and adds one tile: with 16-pixel tiles a
                // 176-pixel view gives 192 and a 170-pixel view gives 176.
                state[LF_WIMAGE]=(vp[VLF_VIEW_W] & (~vp[VLF_TILE_WMASK]))+(1*vp[VLF_TILE_W]);
                state[LF_HIMAGE]=(vp[VLF_VIEW_H]  & (~vp[VLF_TILE_HMASK]))+(1*vp[VLF_TILE_H]);

                // Keeps at least one full tile of slack beyond the viewport: for the 170-pixel
                // view 176 - 170 = 6 < 16, so the width grows to 192, while 192 - 176 = 16 is left
                // unchanged.
                if((state[LF_WIMAGE]-vp[VLF_VIEW_W])<vp[VLF_TILE_W])
                {
                    state[LF_WIMAGE]+=vp[VLF_TILE_W];
                }
                if((state[LF_HIMAGE]-vp[VLF_VIEW_H])<vp[VLF_TILE_H])
                {
                    state[LF_HIMAGE]+=vp[VLF_TILE_H];
                }

                Image image[]=layerImages[nLayer];
                // The owner reallocates only when the slot is empty or its size differs, so
                // reloading with the same viewport keeps the old image.
                if(nBufferedLayer==nLayer)
                {
                    // allocate the buffer if the layer has its own
                    if((image[0]==null) || (image[0].getWidth() != state[LF_WIMAGE]) || (image[0].getHeight()!=state[LF_HIMAGE]))
                    {
                        // retry until the image can be created
                        Exception ee = null;
                        // Retries until createImage returns without throwing, pausing 10 ms before
                        // each retry that follows a failure; there is no limit on attempts.
                        do
                        {
                            try
                            {
                                if(ee != null)
                                    Thread.sleep(10);
                                image[0]=Image.createImage(state[LF_WIMAGE], state[LF_HIMAGE]);
                                ee = null;

                            }
                            catch(Exception e)
                            {
                                ee = e;
                            }
                        }
                        while(ee!=null);

                        // A newly created buffer is cleared to black through its own Graphics,
                        // which later tile rendering reuses.
                        layerGraphics[nLayer][0]=image[0].getGraphics();
                        layerGraphics[nLayer][0].setColor(0);
                        layerGraphics[nLayer][0].fillRect(0, 0, image[0].getWidth(), image[0].getHeight());
                    }
                }
                else
                {
                    if(layerImages[nBufferedLayer][0]==null)
                    {
                        StringBuffer sb;
                        sb = new StringBuffer();
                        sb.append("zJYLibPlayer.Tileset_LoadLayer. layer ");
                        sb.append(nBufferedLayer);
                        sb.append(" has no circular buffer allocated");
                    }
                    // Sharing layers point at the owner's image and Graphics, so they render into
                    // the same buffer; if the owner has no image this slot becomes null.
                    image[0]=layerImages[nBufferedLayer][0];
                    layerGraphics[nLayer][0]=layerGraphics[nBufferedLayer][0];
                }
                // Reached only when the steps above finish without an exception; if buffer
                // creation throws, the layer stays unbuffered and loading carries on.
                setFlag(nLayer, BUFFERED, true);
            }
            catch(Exception x)
            {
                StringBuffer sb;
                sb = new StringBuffer();
                sb.append("zJYLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : ");
                sb.append(x.toString());
            }
        }
        // A -1 range never equals a computed one, so the first buffered draw renders the whole
        // visible tile range.
        state[LF_F_COLUMN]=-1;
        state[LF_F_ROW]=-1;
        state[LF_T_COLUMN]=-1;
        state[LF_T_ROW]=-1;

        state[LF_VISIBLE]=1;
        state[LF_ACTIVE]=1;

        state[LF_CAM_X]=0;
        state[LF_CAM_Y]=0;

        setFlag(nLayer, H_CIRCULAR, false);
        setFlag(nLayer, H_REPEAT, false);
        setFlag(nLayer, V_CIRCULAR, false);
        setFlag(nLayer, V_REPEAT, false);
        setFlag(nLayer, 0x08, false);
    }

    // releases every layer together with its images
    public final void releaseAll(boolean callGC)
    {
        // Frees images and renderers from the last layer down; initialized stays true, so layers
        // can be loaded again without calling init.
        for(int n=layerCount-1; n>=0; n--)
            resetLayer(n, true);
    }

    /**
     * Replaces the layer state with a zeroed row and clears its tile data and renderer; with
     * freeImages the image and Graphics slots are replaced too, otherwise they are kept for reuse.
     */
    public final void resetLayer(int nLayer, boolean freeImages)
    {
        if( !initialized) return;
        layerState[nLayer]= new int[LFLAGS_COUNT];

        // free the layer images
        if(freeImages)
        {
            // The loop body runs only for index 0, the single image slot.
            for(int i=0; i>=0; i--)
                layerImages[nLayer][i] = null;
            layerImages[nLayer]= new Image[1];
            layerGraphics[nLayer]= new Graphics[1];
        }
        layerData[nLayer]= new byte[2][];
        layerRenderers[nLayer]=null;
    }

    public final void paint(Graphics g)
    {
        int layerstate_[][] = layerState;

        // paint tiles from back to front
        int layerCount_ = layerCount;
        for(int l=0; l<layerCount_; l++)
        {
            // Skips layers whose buffer-layer index is below their own, which are layers rendering
            // into an earlier layer's shared buffer; a layer loaded without a buffer keeps 0 here
            // from resetLayer, so it passes only at index 0.
            if(layerstate_[l][LF_BUFFER_LAYER]>=l)
            {
                drawLayer(g,0,0,l);
            }
        }
    }

    /**
     * Draws one layer, or every layer for FRONT, at (x, y). A layer without tile data is drawn as
     * a repeated image at the viewport camera; a tiled layer either updates its buffer and blits
     * it, or draws its visible tiles directly. With g null only the buffer update runs.
     */
    private void drawLayer(Graphics g, int x, int y, int nLayer)
    {
        // Tile-less layers take this path; FRONT is tested first so layerData is never indexed
        // with -1.
        if (allocated && nLayer != FRONT && layerData[nLayer][0] == null)
        {
            int view_x, view_y, view_w, view_h;

            if (!initialized)
            {
                return;
            }

            Image layer_img;

            layer_img = layerImages[nLayer][0];
            if (layer_img==null || g==null)
            {
                return;
            }

            int clip_x;
            int clip_y;
            int clip_w;
            int clip_h;

            clip_x = g.getClipX();
            clip_y = g.getClipY();
            clip_w = g.getClipWidth();
            clip_h = g.getClipHeight();

            int camera_x;
            int camera_y;

            camera_x = viewport[VLF_VCAM_X];
            camera_y = viewport[VLF_VCAM_Y];

            // far edges of the drawable area
            int limit_x = camera_x+originX;
            int limit_y = camera_y+originY;

            int xAbs,yAbs;

            int hAr_[];

            // camera of the layer, null unless the layer is visible and active
            int lstate[] = layerState[nLayer];
            // Yields the layer camera as the image position, or null for a hidden or inactive
            // layer, which then draws nothing.
            if (!initialized)
            {
                hAr_ = null;
            }
            else if (nLayer >= 0 && nLayer < layerCount)
            {
                hAr_ = (lstate[LF_VISIBLE]==1 && lstate[LF_ACTIVE]==1) ? new int[]{lstate[LF_CAM_X], lstate[LF_CAM_Y]} : null;
            }
            else
            {
                StringBuffer sb;
                sb = new StringBuffer();
                sb.append("Tileset_GetCamera: nLayer invalid : ");
                sb.append(nLayer);
                hAr_ = null;
            }

            if (hAr_ == null) return;

            xAbs=hAr_[0];
            yAbs=hAr_[1];

            // When the image starts left of the viewport camera, the hidden part is cut from the
            // width and drawing starts at the camera; otherwise the width is cut at the far limit.
            if (xAbs<camera_x)
            {
                view_w = viewport[VLF_VIEW_W]-(camera_x-xAbs);
                view_x = camera_x-xAbs;
                xAbs = camera_x;
            }
            else
            {
                if (xAbs + viewport[VLF_VIEW_W] > limit_x) view_w = limit_x - xAbs;
                else
                {
                    view_w = viewport[VLF_VIEW_W];
                }
                view_x = 0;
            }

            if (yAbs < camera_y)
            {
                view_h = viewport[VLF_VIEW_H] - (camera_y - yAbs);
                view_y = camera_y - yAbs;
                yAbs = camera_y;
            }
            else
            {
                view_y = 0;
                if (yAbs + viewport[VLF_VIEW_H] > limit_y)
                {
                    view_h = limit_y - yAbs;
                }
                else
                {
                    view_h = viewport[VLF_VIEW_H];
                }
            }

            // Nothing is drawn when the visible window is empty after trimming.
            if (view_w<=0 || view_h <=0) return;

            int img_w = layer_img.getWidth();
            int img_h = layer_img.getHeight();

            // x pos
            int x_pos = (xAbs - camera_x) ;

            // number of image copies across the visible width
            int x_sz_tmp = (x_pos + view_w -1 );
            int x_sz = x_sz_tmp / img_w;
            int x_off = x_pos / img_w;
            int x_sz_count = x_sz-x_off+1;

            // xAbs is not below camera_x here, so the remainders are non-negative and shift the
            // first copy left by the part already scrolled past; the example above draws copies at
            // -30 and 70.
            int xoffset = (xAbs - camera_x) % img_w;
            int yoffset = (yAbs - camera_y) % img_h;

            int xx = view_x - xoffset;
            int yy = view_y - yoffset;

            int xsize = img_w;
            int ysize = img_h;

            // Copies step right one image width at a time on a single row, each clipped to its own
            // image rectangle.
            for (int i=0; i<x_sz_count; i++)
            {
                g.setClip(xx, yy, xsize, ysize);
                g.drawImage(layer_img, xx, yy, Graphics.LEFT | Graphics.TOP);

                xx += xsize;
            }

            // Restores the clip saved from the caller before drawing.
            g.setClip(clip_x, clip_y, clip_w, clip_h);

            return;
        }

        if( !initialized) return;

        // viewport sizes
        int vpw=viewport[VLF_VIEW_W], vph=viewport[VLF_VIEW_H];

        int lyrCamX,lyrCamY;
        int lyrStateArr[][]=layerState;

        int nLayerCount = layerCount;

        // FRONT recurses into each layer in index order, skipping excludedLayer; every call then
        // takes the path matching that layer.
        if(nLayer == FRONT)
        {
            // paint tiles from back to front
            int lexclude = excludedLayer;
            for(int l=0; l<nLayerCount; l++)
            {
                if(l==lexclude) continue;
                drawLayer(g,x,y,l);
            }
            return;
        }
        int lstate[];
        // Hidden or inactive tiled layers return before profiling starts.
        if(((lstate=lyrStateArr[nLayer])[LF_VISIBLE]!=1)||(lstate[LF_ACTIVE]!=1))
            return;

        Layers.beginSample("Tileset_Draw");

        lyrCamX = lstate[LF_CAM_X];
        lyrCamY = lstate[LF_CAM_Y];

        if(hasFlag( nLayer, BUFFERED))
        {
            // buffered layer
            int clipX=0,clipY=0,clipW=0,clipH=0;

            boolean makeClip=GameEngine.isVisible(g);

            if(makeClip)
            {
                clipX=GameEngine.getClipX(g);
                clipY=GameEngine.getClipY(g);
                clipW=GameEngine.getClipWidth(g);
                clipH=GameEngine.getClipHeight(g);
            }

            // buffer validating coords
            int possible_f_column=lyrCamX>>viewport[VLF_TILE_WSHIFT];
            int possible_f_row=lyrCamY>>viewport[VLF_TILE_HSHIFT];
            int possible_t_column=(lyrCamX+vpw)>>viewport[VLF_TILE_WSHIFT];
            int possible_t_row=(lyrCamY+vph)>>viewport[VLF_TILE_HSHIFT];

            int loops = 0;
            int k = 0;
            // validate the buffer

            int f_column=0,f_row=0,t_column=0,t_row=0;

            // Finds only the rows newly exposed since the last draw. Example: cached rows 0..13
            // and needed rows 1..14 take the second branch with overlap, so f_row = t_row = 14 and
            // a single new row is rendered.
            if((lstate[LF_F_ROW]!=possible_f_row) || (lstate[LF_T_ROW]!=possible_t_row))
            {
                // Camera moved up: new rows run from the needed start to just above the cached
                // start, or over the whole needed range when the two ranges do not touch.
                if((lstate[LF_F_ROW]>=possible_f_row) && (lstate[LF_T_ROW]>=possible_t_row))
                {
                    if(lstate[LF_F_ROW]>possible_t_row)
                    {
                        // no overlapping
                        f_row=possible_f_row;
                        t_row=possible_t_row;
                    }
                    else
                    {
                        // overlapping
                        f_row=possible_f_row;
                        t_row=lstate[LF_F_ROW]-1;
                    }
                }
                else
                {
                    // Camera moved down: new rows run from just below the cached end to the needed
                    // end, or over the whole range when there is no overlap.
                    if(lstate[LF_T_ROW]<possible_f_row)
                    {
                        // no overlapping
                        f_row=possible_f_row;
                        t_row=possible_t_row;
                    }
                    else
                    {
                        // overlapping
                        f_row=lstate[LF_T_ROW]+1;
                        t_row=possible_t_row;
                    }
                }
            }

            // Column changes mirror the row logic, but new columns are rendered only over the rows
            // the row pass below will not render, so no cell is drawn twice.
            if((lstate[LF_F_COLUMN]!=possible_f_column) || (lstate[LF_T_COLUMN]!=possible_t_column))
            {
                // different columns indexes
                f_column=0;
                t_column=0;
                if((lstate[LF_F_COLUMN]>=possible_f_column) && (lstate[LF_T_COLUMN]>=possible_t_column))
                {
                    if(lstate[LF_F_COLUMN]>possible_t_column)
                    {
                        // no overlapping
                        f_column=possible_f_column;
                        t_column=possible_t_column;
                    }
                    else
                    {
                        // overlapping
                        f_column=possible_f_column;
                        t_column=lstate[LF_F_COLUMN]-1;
                    }
                }
                else
                {
                    if(lstate[LF_T_COLUMN]<possible_f_column)
                    {
                        // no overlapping
                        f_column=possible_f_column;
                        t_column=possible_t_column;
                    }
                    else
                    {
                        // overlapping
                        f_column=lstate[LF_T_COLUMN]+1;
                        t_column=possible_t_column;
                    }
                }
                // loops and k select the rows kept from the cache: with needed rows 1..14 and new
                // row 14, loops = 13 - 1 = 12 and k = 1, so drawRegion covers rows 1..13 because
                // its counts are inclusive.
                loops=possible_t_row-possible_f_row;
                k=possible_f_row;

                if((lstate[LF_F_ROW]!=possible_f_row) || (lstate[LF_T_ROW]!=possible_t_row))
                {
                    loops-=(t_row-f_row)+1;
                    if((lstate[LF_F_ROW]>=possible_f_row) && (lstate[LF_T_ROW]>=possible_t_row))
                    {
                        k+=(t_row-f_row)+1;
                    }
                }

                // loops is -1 when every needed row is new, and the row pass then covers the new
                // columns as well.
                if(loops>=0)
                {
                    drawRegion(layerGraphics[nLayer][0], nLayer, f_column, k, t_column-f_column,loops, 0,0);
                }


                // The row cache is left untouched here so the row test below still compares
                // against the old range.
                lstate[LF_F_COLUMN]=possible_f_column;
                lstate[LF_T_COLUMN]=possible_t_column;
            }

            // New rows are rendered across the whole needed column range and the row cache is then
            // updated; t_row - f_row is passed because drawRegion counts inclusively.
            if((lstate[LF_F_ROW]!=possible_f_row) || (lstate[LF_T_ROW]!=possible_t_row))
            {
                drawRegion(layerGraphics[nLayer][0], nLayer,
                 possible_f_column, f_row,
                 (possible_t_column-possible_f_column), (t_row-f_row), 0,0);

                lstate[LF_F_ROW]=possible_f_row;
                lstate[LF_T_ROW]=possible_t_row;
            }

            // Without a target Graphics the buffer is only brought up to date, as updateAll relies
            // on.
            if( g != null)
            {
                boolean rerange=false;

                // clip the camera so that the offset can be correctly displayed
                if(!hasFlag(nLayer, H_CIRCULAR|H_REPEAT))
                {
                    if(lyrCamX<0)
                    {
                        x-=lyrCamX;
                        lyrCamX=0;
                        rerange=true;
                    }
                    else
                    {
                        if(lyrCamX>lstate[LF_PIXEL_W]-vpw)
                        {
                            x-=lyrCamX-(lstate[LF_PIXEL_W]-vpw);
                            lyrCamX=lstate[LF_PIXEL_W]-vpw;
                            rerange=true;
                        }
                    }
                }
                else
                {
                    while(lyrCamX<0) lyrCamX+=lstate[LF_WIMAGE];
                }

                if(!hasFlag(nLayer, V_CIRCULAR|V_REPEAT))
                {
                    if(lyrCamY<0)
                    {
                        y-=lyrCamY;
                        rerange=true;
                        lyrCamY=0;
                    }
                    else
                    {
                        if(lyrCamY>lstate[LF_PIXEL_H]-vph)
                        {
                            y-=lyrCamY-(lstate[LF_PIXEL_H]-vph);
                            lyrCamY=lstate[LF_PIXEL_H]-vph;
                            rerange=true;
                        }
                    }

                }
                else
                {
                 while(lyrCamY<0) lyrCamY+=lstate[LF_HIMAGE];
                }

                // Positions of the window's top-left and bottom-right inside the buffer; when the
                // end wraps past the buffer edge, the second value drops below the first and the
                // blit is split.
                int sourceX1 = lyrCamX%lstate[LF_WIMAGE];
                int sourceY1 = lyrCamY%lstate[LF_HIMAGE];

                int sourceX2 = (lyrCamX+vpw)%lstate[LF_WIMAGE];
                int sourceY2 = (lyrCamY+vph)%lstate[LF_HIMAGE];

                // The clip is restored before every drawTile because drawTile narrows it to its
                // own piece.
                GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);

                // Example: buffer 192, view 176, camera 100 give sourceX1 = 100 and sourceX2 = 276
                // % 192 = 84, so the first piece is 176 - 84 = 92 pixels wide (buffer columns
                // 100..191) and the second takes columns 0..83 at x + 92.
                if( sourceX2 > sourceX1)
                {
                    // no horizontal wrap inside the buffer
                    if( sourceY2>sourceY1)
                    {
                        drawTile(g, nLayer, sourceX1, sourceY1, vpw-0, vph-0, x+0, y+0, rerange);
                    }
                    else
                    {
                        // vertical wrap: two parts
                        drawTile(g, nLayer, sourceX1, sourceY1, vpw-0, (vph)-sourceY2, x+0, y+0, rerange);
                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                        drawTile(g, nLayer, sourceX1, 0, vpw-0, (sourceY2-0), x+0, ((vph)-sourceY2)+y, rerange);
                    }
                }
                else
                {
                    // horizontal wrap inside the buffer
                    if( sourceY2>sourceY1)
                    {
                        drawTile(g, nLayer, sourceX1, sourceY1, (vpw)-sourceX2, vph, x+0, y+0, rerange);
                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                        drawTile(g, nLayer, 0, sourceY1, (sourceX2-0), vph-0, (vpw)-sourceX2+x, y+0, rerange);
                    }
                    else
                    {
                        // wrap on both axes: four parts
                        drawTile(g, nLayer, sourceX1, sourceY1, (vpw)-sourceX2, (vph)-sourceY2, x+0, y+0, rerange);
                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                        drawTile(g, nLayer, sourceX1, 0, (vpw)-sourceX2, (sourceY2-0), x+0, ((vph)-sourceY2)+y, rerange);
                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                        drawTile(g, nLayer, 0, sourceY1, (sourceX2-0), (vph)-sourceY2, (vpw)-sourceX2+x, y+0, rerange);
                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                        drawTile(g, nLayer, 0, 0, sourceX2, sourceY2, (vpw)-sourceX2+x, ((vph)-sourceY2)+y, rerange);
                    }
                }
                GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
            }
        }
        else
        {
            if( g != null)
            {
                // non buffered layer
                // check for last empty tiles
                int f_column=lyrCamX>>viewport[VLF_TILE_WSHIFT];
                int f_row=lyrCamY>>viewport[VLF_TILE_HSHIFT];
                int w_count=vpw>>viewport[VLF_TILE_WSHIFT];
                if((w_count<<viewport[VLF_TILE_WSHIFT])<vpw)
                {
                    w_count++;
                }
                int h_count=vph>>viewport[VLF_TILE_HSHIFT];
                if((h_count<<viewport[VLF_TILE_HSHIFT])<vph)
                {
                    h_count++;
                }
                drawRegion(g, nLayer, f_column,f_row,w_count,h_count,(f_column<<viewport[VLF_TILE_WSHIFT])-lyrCamX+x,(f_row<<viewport[VLF_TILE_HSHIFT])-lyrCamY+y);
            }
        }
        // Paired with beginSample; no path returns between the two.
        Layers.endSample("Tileset_Draw", 0);
    }

    /**
     * Draws the whole buffer image shifted by (dx - sx, dy - sy), so buffer point (sx, sy) lands
     * at (dx, dy), after GameEngine.clipRect on the wx by hy piece. With rerange, pieces lying
     * wholly off screen are skipped and the screen rectangle is clipped as well.
     */
    private void drawTile(Graphics g, int nLayer, int sx, int sy, int wx, int hy, int dx, int dy, boolean rerange)
    {
        if (rerange)
        {
            // tile partiamente o completamente visibile?
            // se si procedo al disegno
            if (dx <= GameEngine.getScreenWidth() && dy <= GameEngine.getScreenHeight())
            {
                if ((dx + wx) >= 0 && (dy + hy) >= 0)
                {
                    GameEngine.clipRect(g, dx, dy, wx, hy);
                    GameEngine.clipRect(g, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
                    g.drawImage(layerImages[nLayer][0], (dx - sx), (dy - sy), 0);
                }
            }
        }
        else
        {
            GameEngine.clipRect(g, dx, dy, wx, hy);
            g.drawImage(layerImages[nLayer][0], (dx - sx), (dy - sy), 0);
        }
    }

    /**
     * Calls drawLayer with no Graphics for every layer, so buffered layers render any newly
     * exposed tiles into their buffers without drawing to the screen.
     */
    public final void updateAll()
    {
        int nLevels = layerCount;

        for(int n=0; n<nLevels; n++)
            drawLayer(null, 0,0,n);
    }

    /**
     * Renders tiles gridX..gridX+gridW by gridY..gridY+gridH, both counts inclusive, with the
     * first tile at (ox, oy), or at the wrapped buffer position of the first tile when the layer
     * is buffered.
     */
    private void drawRegion(Graphics g, int nLayer, int gridX, int gridY, int gridW, int gridH, int ox, int oy)
    {
        // layer drawn into its circular buffer
        boolean repeat=hasFlag(nLayer, BUFFERED);

        int lstate[]=layerState[nLayer];

        int lxubound, lyubound; // i numeri di tile

        byte layer_list[][]=layerData[nLayer];
        int vp[]=viewport;

        boolean circular = hasFlag(nLayer, H_CIRCULAR);
        boolean circular_y = hasFlag(nLayer, V_CIRCULAR);

        lxubound=lstate[LF_W];
        lyubound=lstate[LF_H];

        byte[] tiles_id=layer_list[0];
        byte flags_id[]=layer_list[1];

        int wt=vp[VLF_TILE_W];
        int ht=vp[VLF_TILE_H];

        // screen clip variables
        int clipX=0,clipY=0,clipW=0,clipH=0;
        clipX = GameEngine.getClipX(g);
        clipY = GameEngine.getClipY(g);
        clipW = GameEngine.getClipWidth(g);
        clipH = GameEngine.getClipHeight(g);

        // to maintain the proper y-position of buffered layers recompute the position
        // of the drawing point
        int wgY;
        int wgX;

        if(repeat)
        {
            // Buffer position of the first tile, taken from the unwrapped grid coordinates so it
            // matches drawLayer reading the buffer at camera modulo buffer size; Java's % keeps
            // the sign, so one addition fixes negatives: buffer 192, gridX -2 and 16-pixel tiles
            // give -32 + 192 = 160.
            wgX=((gridX<<vp[VLF_TILE_WSHIFT])%lstate[LF_WIMAGE])+ox;
            wgY=((gridY<<vp[VLF_TILE_HSHIFT])%lstate[LF_HIMAGE])+oy;
            if(wgX<0) wgX=lstate[LF_WIMAGE]+wgX;
            if(wgY<0) wgY=lstate[LF_HIMAGE]+wgY;
        }
        else
        {
            wgY=oy;
            wgX=ox;
        }

        // draw layer. Don't draw any tile outside the layer bounds
        if(circular)
        {
            while(gridX<0) gridX+=lxubound;
            while(gridX>=lxubound) gridX-=lxubound;
        }
        else if(!hasFlag(nLayer, H_REPEAT))
        {
            // Non-repeating layers drop columns left of the map, moving the start right one tile
            // per dropped column, and trim the count to end at the last column; nothing is drawn
            // if no column remains.
            if(gridX<0)
            {
                wgX=wgX-(gridX*wt);
                gridW+=gridX;
                gridX=0;
                if(repeat)
                {
                    if(wgX>=lstate[LF_WIMAGE]) wgX=0;
                }
            }

            // With gridX 38 and gridW 5 on a 40-wide map, gridW becomes 40 - 38 - 1 = 1, meaning
            // columns 38 and 39.
            if(gridX+gridW >=lxubound)
                gridW=lxubound-gridX-1;

            if(gridW<0) return;
        }

        // Rows follow the same wrap, trim and early-return rules as columns.
        if(circular_y)
        {
            while(gridY<0) gridY+=lyubound;
            while(gridY>=lyubound) gridY-=lyubound;
        }
        else if(!hasFlag(nLayer, V_REPEAT))
        {
            if(gridY<0)
            {
                wgY=wgY-(gridY*ht);
                gridH+=gridY;
                gridY=0;
                if(repeat)
                {
                    if(wgY>=lstate[LF_HIMAGE]) wgY=0;
                }
            }

            if(gridY+gridH >=lyubound)
                gridH=lyubound-gridY-1;

            if(gridH<0) return;
        }

        int wx_pos;
        int wy_pos=wgY;
        int wgx=gridX,wgy=gridY;
        int t;
        int index;
        int wgh=gridH,wgw=gridW;
        Sprite2 drawer = layerRenderers[nLayer];

        // scroll down the vertical axis
        while(wgh-- >=0)
        {
            // scroll ahead the horizontal axe
            t=gridW;
            wx_pos=wgX;
            wgw=t;
            wgx=gridX;
            while(wgw-- >=0)
            {
                // skip cells past the end of the tile data
                if((index=wgx+(wgy*lxubound)) < tiles_id.length)
                {
                    int t_id;
                    // Tile id 0xff marks an empty cell, which gets no module.
                    boolean fr=( ((t_id=(tiles_id[index]&0xff)) == 0xff)? true : false);

                    // clear the cell to black first, empty tiles included
                    if( hasFlag(nLayer, FILL_EMPTY_TILES))
                    {
                        int w_col;
                        w_col=g.getColor();
                        g.setColor(0);
                        g.fillRect(wx_pos, wy_pos, wt, ht);
                        g.setColor(w_col);
                    }
                    if(!fr)
                    {
                        // proceed drawing

                        int rotAndFlip = 0;

                        // Without a flags array every tile draws untransformed; otherwise the flag
                        // byte of the same cell is passed as the transform.
                        if(flags_id==null) rotAndFlip=0;
                        else
                            rotAndFlip=flags_id[index]&0xff;

                        // Each tile is drawn under a clip set to its cell, and the clip read on
                        // entry is put back after it.
                        GameEngine.clipRect(g, wx_pos, wy_pos, wt, ht);

                        if(drawer != null) // Sprite2 draws a module's flips itself (transform mode 0)
                        {
                            drawer.drawModule(g, t_id, wx_pos, wy_pos, rotAndFlip);
                        }
                        else
                        {
                            // flipped tiles are anchored on the opposite edge
                            boolean yoff=false;
                            boolean xoff=false;
                            if((rotAndFlip&1)!=0) xoff=true;
                            if((rotAndFlip&2)!=0) yoff=true;
                            if(xoff && yoff)
                                drawer.drawModule(g, t_id, wx_pos+wt, wy_pos+ht, rotAndFlip);
                            else if(xoff)
                                drawer.drawModule(g, t_id, wx_pos+wt, wy_pos, rotAndFlip);
                            else if(yoff)
                                drawer.drawModule(g, t_id, wx_pos, wy_pos+ht, rotAndFlip);
                            else
                                drawer.drawModule(g, t_id, wx_pos, wy_pos, rotAndFlip);
                        }

                        GameEngine.setClipTo(g, clipX, clipY, clipW, clipH);
                    }
                }

                // next line along horizontal axis
                wx_pos+=wt;
                // Reaching the right map edge wraps to column 0 for circular layers and ends the
                // row otherwise.
                if(++wgx >= lxubound)
                {
                    if(circular)
                        wgx=0;
                    else
                      break;
                }

                // wrap x position
                if(repeat)
                {
                    if(wx_pos>=lstate[LF_WIMAGE])
                        wx_pos=0;
                }
            }

            // Rows advance the same way: the next row is drawn one tile lower, wrapping to map row
            // 0 for circular layers and to buffer y 0 at the buffer height.
            wy_pos+=ht;

            // next line along vertical axis
            if(++wgy >= lyubound)
            {
                if(circular_y)
                    wgy=0;
                else
                  break;
            }

            // wrap y position
            if(repeat)
            {
                if(wy_pos>=lstate[LF_HIMAGE])
                    wy_pos=0;
            }
        }
    }
}
