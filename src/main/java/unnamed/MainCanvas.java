/*
 * Hosts the drawing surface and main loop. When the canvas is shown, a thread sends a tick to
 * SceneManager and repaints about every 50 ms; when it is hidden, the loop stops. Key, touch and
 * drag input is reduced to one internal key in pendingKey and delivered through keyReleased,
 * either on release or once the key is held past Display2.holdDelay. lastKeyTime spaces inputs
 * apart, and an exception in the loop restarts it on a new thread.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
	
	private boolean running = false; 
	private boolean paused = false;
	/**
	 * It is also set inputGap into the future after each delivery, so presses before then are
	 * ignored.
	 */
	private long lastKeyTime=0;//記錄PointerPressed時間，能判斷是否該做keyReleased
	/**
	 * Mapped key waiting for delivery; 0 means none, and a new press overwrites one not yet
	 * delivered.
	 */
	private int pendingKey; 
	private boolean firstRun = true;
	private boolean needsRestart = false;
	private Timer timer;
	/**
	 * The loop runs only while it is this thread, so a replaced thread exits at its next check.
	 */
	private Thread loopThread;
	private SceneManager renderer;
	public MainCanvas()
	{
		this.initScreenSize();
		this.renderer=SceneManager.getInstance();
	}
	
	/**
	 * 設定螢幕長寬值與每列高度
	 */
	private void initScreenSize(){
		Display2.screenWidth = super.getWidth();
        Display2.screenHeight = super.getHeight();
        // Any height under 300 is raised to 300, e.g. 220 becomes 300.
        if (Display2.screenHeight < 320 && Display2.screenHeight < 300) {
            Display2.screenHeight = 300;
        }
        int height ;
        // Row height follows the width: 240 gives 35, 480 gives 60, and any other width, such as
        // 320, gives 45.
        switch (Display2.screenWidth) {
            case 240:
                height = 35;
                break;
            case 480:
                height = 60;
                break;
            default:
                height = 45;
                break;
        }
        Display2.rowHeight = height;
	}

	/**
	 * Nothing is painted between hideNotify and the next showNotify.
	 */
	public void paint(Graphics g) {
		if ( running ) {
			renderer.paint(g);			
		}
	}
	
	/**
	 * 由於只會startLoop建立新的執行緒，不會有兩個執行緒同時執行動畫繪圖
	 */
	public void run() {
        long currentTime;
        // Full-screen mode can change the canvas size, so the dimensions are read again
        // afterwards.
        setFullScreenMode(true);
        this.initScreenSize();
		// firstRun keeps NetworkClient initialised only once, even when the loop restarts.
		if (firstRun) {
			NetworkClient.init("http://localhost/");
			firstRun=false;
		}
		try {
			while( running && loopThread == Thread.currentThread() ){
				if( pendingKey != 0 ) {
					currentTime = System.currentTimeMillis();
					
					// 處理長按事件
		            if (currentTime > lastKeyTime + Display2.holdDelay) {
		                keyReleased(pendingKey);
		            }
	            }
				if (!paused){
					renderer.dispatch(0, 0, false);
					repaint();
				}				
				// wait needs the monitor; the 50 ms timeout paces the loop at about 20 ticks a
				// second.
				synchronized(this){
					this.wait(50);
				}	
			}
		} catch (Exception e) {
			needsRestart = true;
		} finally {
			if (timer != null) {
				timer.cancel();
			}
            timer = null;
            // stopLoop clears running so startLoop accepts the restart and starts a new thread;
            // this thread then returns.
            if (needsRestart) {
                needsRestart = false;
                stopLoop();
                startLoop();
            }
		}
		
	}
	
	private void startLoop() {
		if (!running) {
            running = true;
            paused = false;
            // lastKeyTime starts at now, so only presses after the loop starts are accepted.
            this.lastKeyTime = System.currentTimeMillis();
            loopThread = new Thread( this );
            loopThread.start();
        }
    }

    public void stopLoop() {
        if (running) {
            running = false;
        }
    }

    public void keyPressed( int keyCode ) {		
		long currentTime= System.currentTimeMillis();
        // Presses at or before lastKeyTime are dropped, which covers the inputGap after each
        // delivery.
        if ( currentTime > this.lastKeyTime ) {
            this.pendingKey = this.mapKey(keyCode);
            this.lastKeyTime = currentTime;
        }
	}

	/**
	 * 放開按鍵時送出暫存的按鍵事件
	 * @param keyCode
	 */
	public synchronized void keyReleased( int keyCode ) {
		// The keyCode argument is not read; the stored mapped key is what gets dispatched, so
		// pointer handlers can pass 0. Both the loop thread and the event thread call this, and
		// synchronization plus check-then-clear gives each pending key one dispatch.
		int tmpPendingKey;
        long currentTime;
		
        if( this.pendingKey != 0 ) {
            tmpPendingKey = this.pendingKey;
            this.pendingKey = 0;
            currentTime = System.currentTimeMillis();
            // The event counts as a repeat when the key was held for at least holdDelay.
            boolean isRepeat = currentTime - this.lastKeyTime >= Display2.holdDelay ;			
            this.renderer.dispatch(1, tmpPendingKey,isRepeat);
            this.lastKeyTime = currentTime + Display2.inputGap;			
        }		
	}

	public void pointerPressed(int x, int y) {
		long currentTime = System.currentTimeMillis();
		if (currentTime > lastKeyTime) {
			Pointer.x = x;
			Pointer.y = y;
            // The touch position goes to Pointer, and SceneManager turns it into a key that is
            // delivered on release.
            this.pendingKey = this.renderer.queryFirstValue(x, y);
            this.lastKeyTime = currentTime;
        }
	}

	public void pointerReleased(int x, int y) {
        this.keyReleased(0);
	}

	public void pointerDragged(int x, int y) {
        long currentTime = System.currentTimeMillis();
		if( currentTime >= lastKeyTime ) {
			// A drag becomes a direction key and is delivered at once; lastKeyTime then blocks
			// further drags until inputGap has passed.
			this.pendingKey = this.renderer.checkTouchDirection( x, y );			
			this.keyReleased(0);
			this.lastKeyTime = currentTime + Display2.inputGap;
		}
	}
	
	/**
	 * 將原keycode轉成自訂的按鍵值，以方便其他動作不需要管不同手機keycode的差異
	 */
	private int mapKey(int keyCode) {
		// Unlisted keys map to 0, which keyReleased treats as no key; number, star and pound keys
		// keep their Canvas codes.
		int key  = 0;
		//可能會有多個鍵對應到同一個直
		if(  KeyCodes.left == keyCode ) {
			key = 2;
		} else if(  KeyCodes.right == keyCode ) {
			key = 5;
		} else if(  KeyCodes.fire == keyCode ) {
			key = 8;
		} else if(  KeyCodes.up == keyCode ) {
			key = 1;
		} else if(  KeyCodes.down == keyCode ) {
			key = 6;
		} else if( KeyCodes.softLeft == keyCode) {
			key = -1000; 
		} else if( KeyCodes.softRight == keyCode) {
			key = -2000; 
		} else if(Canvas.KEY_NUM5 == keyCode) {
			key = Canvas.KEY_NUM5;
		} else if(Canvas.KEY_NUM4 == keyCode) {
			key = Canvas.KEY_NUM4;
		} else if(Canvas.KEY_NUM6 == keyCode) {
			key = Canvas.KEY_NUM6;
		} else if(Canvas.KEY_NUM2 == keyCode) {
			key = Canvas.KEY_NUM2;
		} else if(Canvas.KEY_NUM8 == keyCode) {
			key = Canvas.KEY_NUM8;
		} else if(Canvas.KEY_NUM0 == keyCode) {
			key = Canvas.KEY_NUM0;
		} else if(Canvas.KEY_NUM1 == keyCode) {
			key = Canvas.KEY_NUM1;
		} else if(Canvas.KEY_NUM3 == keyCode) {
			key = Canvas.KEY_NUM3;
		} else if(Canvas.KEY_NUM7 == keyCode) {
			key = Canvas.KEY_NUM7;
		} else if(Canvas.KEY_NUM9 == keyCode) {
			key = Canvas.KEY_NUM9;
		} else if(Canvas.KEY_STAR == keyCode) {
			key = Canvas.KEY_STAR;
		} else if(Canvas.KEY_POUND == keyCode) {
			key = Canvas.KEY_POUND;
		}
		//mapping好的key在此做二次轉換
		if( Display2.useGameActions ){
			int gameAction = this.getGameAction(keyCode);
			if(  Canvas.LEFT ==gameAction ) {
				key = 2;
			} else if(  Canvas.RIGHT == gameAction ) {
				key = 5;
			} else if(  Canvas.FIRE == gameAction ) {
				key = 8;
			} else if(  Canvas.UP == gameAction ) {
				key = 1;
			} else if(  Canvas.DOWN == gameAction ) {
				key = 6;
			}
		}
		return key;
	}
	
    /**
     * The loop runs only while the canvas is visible.
     */
    public void showNotify() { this.startLoop(); } 
    public void hideNotify() { this.stopLoop(); }
	 public void sizeChanged(int w,int h) {
	   
	 }
	
}
