/*
 * Runs one level of a tile-matching game as a state machine: 0 loading, 1 tiles falling in, 2
 * play, 3 won. load builds the sprites and a PairBoard; paint both draws and advances the state.
 * tick recomputes the time bar from passtime plus the time since starttime. The stop and paused
 * fields freeze that timer while a dialog or menu is up, and onMessageAction, onMenuAction and the
 * SMS callbacks clear them and restart starttime. load must finish before paint, and
 * releaseResources runs before ScreenLoader switches to another stage.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends mtime.game.Page{
    	//状态定义(0:加载 1:开场 2:游戏中 3:胜利)
	private byte state = 0;
	/**
	 * Counts ticks in state 3 when newGame is 0; completeLevel runs once it reaches 20.
	 */
	private int frameCount = 0;
	//游戏背景图
	private Image background = null;
	/**
	 * Passed with messageBackground and messageCursor to imageMenu.open whenever the in-game menu
	 * opens.
	 */
	private Sprite menuSprite=null;
	//字体图片
	private Sprite fontSprite=null;
	//游戏数字图片 10个
	public Sprite numSprite=null;
	//游戏图标图片
	public Sprite iconSprite=null;
	//按键图标图片
	public Sprite keySprite=null;
	public Image horizontalLine=null;
	public Image verticalLine=null;
	/**
	 * Frame 0 is drawn whole; frame 1 is drawn over it, clipped to progress percent of its width.
	 */
	private Sprite timeBar=null;
	public Sprite toolSprite=null;
	/**
	 * Its frameCount sets how many values tick cycles the frame field through for the cursor
	 * animation.
	 */
	public Sprite selectFrame=null;
	//清除
	public Sprite cleanIcon=null;
	//对话框背景图
	private Sprite messageBackground = null;
	/**
	 * paint draws frames 6, pointLevel, 7 and 8 side by side, so pointLevel is used directly as a
	 * frame index here.
	 */
	private Sprite messageBackBorder = null;
	private Image messageCursor=null;
	/**
	 * Centred over the board in state 3 when newGame is 0.
	 */
	private Image levelMask = null;
	//选择框动画帧
	public int frame = 0;
	//游戏主体
	private PairBoard gameBoard = null;
	//剩余时间百分比
	private int progress=-1;
	//游戏区域
	private int[] playArea=null;
	//游戏图标区域
	private int[][] iconArea=null;
	//选择的道具
  private byte Icon=0;
	//游戏暂停状态
	private byte paused=0;
	//提示框状态,非0时停止计时
	private byte stop=0;
	//进度条闪烁标识
	private byte flashing=0;
	
	//游戏限制时间
	private int timeOut=0;
	//已经过的时间
	private long passtime=0l;
	//计时开始时间
	private long starttime=0l;
	//确认后的操作
	private int confirmOption=0;
	//确认后的数据
  private byte confirmData=0;
  //使用过的道具
  private byte itemUsed=0;
	//sms已经发送次数
	private byte smssended = 0;
	/**
	 * Restores how many sends have already been made from storage; the byte cast keeps the low 8
	 * bits, and a negative result is clamped to 0.
	 */
	public GameScreen(mtime.game.GameScreen base,Graphics g, byte ID){
        game=base;
        graphics=g;
        pageId=ID;
        // A SaveStore is constructed before each static load or save call throughout this class.
        new SaveStore();
        smssended=(byte)SaveStore.loadInt(mtime.game.GameText.senNumKey);
		if(smssended<0) smssended=0;
    }
     //页面初始化
    public final void init() {
        graphics=mtime.game.GameScreen.screenGraphics;
        // Keeps the previous stage id in savedPageId before making this page the current stage.
        savedPageId=game.currentStage;
        game.currentStage=pageId;
        game.playMusic((byte)1);
    }
    //初始化图片资源
    public final void load() {
        // Runs on the ScreenLoader thread. Each image is loaded only if its field is still null,
        // and each adds to game.progress so the loading bar advances. An exception skips the
        // remaining steps, but game.progress is still set to 100 afterwards.
        try{
        	playArea=new int[4];
        	for(byte i=0;i<4;++i){
        		// -1 marks a hit area as not yet placed; hitTest ignores such rectangles.
        		playArea[i]=-1;
        		game.leftSoftRect[i]=-1;
        		game.rightSoftRect[i]=-1;
        	}
        	iconArea=new int[3][4];
        	for(byte i=0;i<iconArea.length;++i){
        		for(byte j=0;j<4;++j){
        			iconArea[i][j]=-1;
        		}
        	}

        	game.progress=2;
        	Thread.sleep(100l);
        	if(background==null){
        		// newGame 1 gets its own background; any other value uses the standard one.
        		if(game.newGame==1)
        			background=Image.createImage("/picture/dreambg.png");
        		else
        			background=Image.createImage("/picture/0.png");
        		game.progress+=2;
        	}

        	if(menuSprite==null){
        		menuSprite=new Sprite();
        		game.loadSprite(menuSprite,10,1,"/picture/mainmenu.png");
        		game.progress+=3;
        	}
        	if(fontSprite==null){
        		fontSprite=new Sprite();
        		game.loadSprite(fontSprite,7,1,"/picture/bg_font.png");
        		game.progress+=2;
        	}
        	if(numSprite==null){
        		numSprite=new Sprite();
        		game.loadSprite(numSprite,1,10,"/picture/num.png");
        		game.progress+=2;
        	}
          if(iconSprite==null){
          		iconSprite=new Sprite();
        		game.loadSprite(iconSprite,1,12,"/picture/game_icon.png");
        		game.progress+=2;
        	}

        	if(messageBackground==null){
        		messageBackground=new Sprite();
        		game.loadSprite(messageBackground,2,1,"/picture/menubg.png");
        		game.progress+=2;
        	}
        	// The border sprite loads only when newGame is 0, which is also the only mode that
        	// draws it.
        	if(messageBackBorder==null&&game.newGame==0){
        		messageBackBorder=new Sprite();
        		game.loadSprite(messageBackBorder,1,9,"/picture/menubout.png");
        		game.progress+=2;
        	}
          if(levelMask==null){
        		levelMask=Image.createImage("/picture/win.png");
        		game.progress+=2;
        	}
        	if(keySprite==null){
            	keySprite=new Sprite();
            	game.loadSprite(keySprite,1,3,"/picture/key.png");
            	game.progress+=2;
            }
        	if(horizontalLine==null){
        		horizontalLine=Image.createImage("/picture/horizontal_line.png");
        		game.progress+=2;
        	}
        	if(verticalLine==null){
        		verticalLine=Image.createImage("/picture/vertical_line.png");
        		game.progress+=2;
        	}
        	if(timeBar==null){
            	timeBar=new Sprite();
            	game.loadSprite(timeBar,2,1,"/picture/time_bar.png");
            	game.progress+=2;
            }
        	if(toolSprite==null){
            	toolSprite=new Sprite();
            	game.loadSprite(toolSprite,1,3,"/picture/tool.png");
            	game.progress+=2;
            }
        	if(selectFrame==null){
            	selectFrame=new Sprite();
            	game.loadSprite(selectFrame,1,3,"/picture/select_frame.png");
            	game.progress+=2;
            }
        	if(cleanIcon==null){
            	cleanIcon=new Sprite();
            	game.loadSprite(cleanIcon,1,3,"/picture/icon_clean.png");
            	game.progress+=2;
            }
            if(messageCursor==null){
        		messageCursor=Image.createImage("/picture/menu_pointer.png");
        		game.progress+=2;
        	}
        	// currentPoint 0 (the tutorial) takes tutorialTime; otherwise the limit comes from
        	// levelTimes, with currentPoint shifted to a zero-based index.
        	if(game.currentPoint==0){
        		timeOut=mtime.game.GameText.tutorialTime;
        	}else{
        		timeOut=mtime.game.GameText.levelTimes[game.touchInput][game.currentPoint-1][game.pointLevel];
        	}
            gameBoard=new PairBoard(game,this);
            // playArea stores origin and size; hitTest adds [2] and [3] to the origin.
            playArea[0]=gameBoard.originX;
            playArea[1]=gameBoard.originY;
            playArea[2]=gameBoard.cellWidth*gameBoard.cols;
            playArea[3]=gameBoard.cellHeight*gameBoard.rows;

            // The time bar starts full.
            progress=100;
            // transitionDone true means no wipe is pending, so paint, tick and onEvent run
            // normally.
            game.transitionDone=true;
        } catch(Exception e) {
        }
        game.progress=100;
    }
    //绘制
    public final void paint() {
		if(state==0){//游戏正在加载资源
			// drawLoading returns true when loading display is complete, moving the screen to the
			// falling-in state.
			if(game.drawLoading(graphics,delay,0)) state=1;				
		} 
		else if (state==1||state==2||state==3) { //游戏开始
		  	//只填充背景
		  	mtime.game.GameScreen.fillColorRect(graphics,0,0,game.screenWidth,game.screenHeight,0,0,0, true);
			//居中显示背景
			int x=(game.screenWidth-background.getWidth())>>1;
			int y=(game.screenHeight-background.getHeight())>>1;
			graphics.drawImage(background,x,y,20);
			//绘制顶部图标
			x=(game.screenWidth-fontSprite.size[0]-timeBar.size[0])>>1;
			// Frame 6 of fontSprite and the time bar are centred together as one strip along the
			// top edge.
			this.game.drawSpriteFrame(this.graphics,this.fontSprite,6,x, 0,false,0);
			x+=fontSprite.size[0];
			this.game.drawSpriteFrame(this.graphics,this.timeBar,0,x, 0,false,0);
			//绘制进度条 低于20%时闪烁
			if(progress<20&&flashing!=0){
				//闪烁时本帧不绘制
			}else{
				// Example: progress 45 on a 120-pixel bar gives w = 54, so only the left 54 pixels
				// of frame 1 show.
				int w=progress*timeBar.size[0]/100;
				this.graphics.setClip(x,0,w,timeBar.size[1]);
				this.game.drawSpriteFrame(this.graphics,this.timeBar,1,x, 0,true,0);
				// Restores the full-screen clip so later drawing is not cut to the bar.
				this.graphics.setClip(0,0,game.screenWidth,game.screenHeight);
			}
			//绘制底部区域
			int h=toolSprite.size[1];
			// Row height is the tallest of toolSprite, numSprite and keySprite.
			if(numSprite.size[1]>h){
				h=numSprite.size[1];
			}
			if(keySprite.size[1]>h){
				h=keySprite.size[1];
			}
			
			// One item slot is a key icon, a tool icon and two digit widths; three slots are
			// centred, e.g. screen 240 and w 60 give left 30.
			int w=keySprite.size[0]+toolSprite.size[0]+numSprite.size[0]*2;
			int left=(game.screenWidth-w*3)>>1;
			// The row sits h pixels tall, ending half a soft-key height above the bottom.
			y=game.screenHeight-(game.softKeySprite.size[1]>>1)-h; 
			// iconArea has three rows, so keySprite must have no more than three frames.
			for(byte i=0;i<keySprite.frameCount;++i){
				x=left+w*i;
				this.game.drawSpriteFrame(this.graphics,this.keySprite,i,x, y+((h-keySprite.size[1])>>1),false,0);
				// Hit rectangles are recorded on the first painted frame only, from the whole slot
				// rather than the key icon alone.
				if(iconArea[i][0]==-1){
					iconArea[i][0]=x;
					iconArea[i][1]=y;
					iconArea[i][2]=w;
					iconArea[i][3]=h;
					
				}
				x+=keySprite.size[0];
				this.game.drawSpriteFrame(this.graphics,this.toolSprite,i,x, y+((h-toolSprite.size[1])>>1),false,0);
				x+=toolSprite.size[0];
				// Shows how many of item i remain.
				this.game.drawNumber(this.graphics,x,y+((h-numSprite.size[1])>>1), game.counters[i], 0,false, numSprite);
				
			}
			
			if(state==1){//游戏开始时淡入绘制
				// animateFall returns true once the tiles have settled.
				if(gameBoard.animateFall(graphics)) {
					state=2;
					if(game.newGame==1){
					  // stop 1 holds the timer until the welcome dialog is dismissed in
					  // onMessageAction.
					  stop=1;
					  game.dialogPanel.show("欢迎您的到来!游戏中可使用各种游戏道具,让您尽情的玩耍,数字键1使用炸弹道具,数字键3使用重排道具,数字键9使用时间道具.",0,0);					  
					 }else{
						if(game.pointLevel>0) game.dialogPanel.show(mtime.game.GameText.challengeTexts[0]+mtime.game.GameText.timeCuts[game.touchInput][game.currentPoint-1][game.pointLevel]+"%"+mtime.game.GameText.challengeTexts[1]+mtime.game.GameText.directions[ game.pointLevel]+"。",0,0);
					 }
					// The level clock starts only after the fall ends.
					passtime=0l;
				  	starttime=System.currentTimeMillis();

				}else{
					// While tiles fall, non-new games show a box naming the level.
					if(game.newGame==0){
						//绘制对话框
						x=(game.screenWidth-messageBackground.size[0])>>1;
						y=(game.screenHeight-messageBackground.size[1])>>1;
						this.game.drawSpriteFrame(this.graphics,this.messageBackground,0,x, y,false,0);
						//绘制对话框内的文字
						w=messageBackBorder.size[0]<<2;
						x=(game.screenWidth-w)>>1;
						y+=(messageBackground.size[1]-messageBackBorder.size[1])>>1;
						this.game.drawSpriteFrame(this.graphics,this.messageBackBorder,6,x, y,false,0);
						x+=messageBackBorder.size[0];
						this.game.drawSpriteFrame(this.graphics,this.messageBackBorder,game.pointLevel,x, y,false,0);
						x+=messageBackBorder.size[0];
						this.game.drawSpriteFrame(this.graphics,this.messageBackBorder,7,x, y,false,0);
						x+=messageBackBorder.size[0];
						this.game.drawSpriteFrame(this.graphics,this.messageBackBorder,8,x, y,false,0);
					}
				}
			} else if(state==2){
			
				if(gameBoard.isCleared()){
					state=3;
					frameCount=0;
					game.playMusic((byte)3);
				} else {
					// Checks for a pending match every frame before the board is drawn.
					gameBoard.tryMatch();
					// 绘制游戏区域
					gameBoard.drawGrid(graphics);
					// 绘制选择的方块
					gameBoard.drawSelection(graphics);
					// 绘制路径
					gameBoard.drawPath(graphics);
					//绘制消除动画
					gameBoard.animateRemoval(graphics);
					// 绘制游戏光标
					int cursorX=gameBoard.originX+gameBoard.cursorCol*gameBoard.cellWidth;
					int cursorY=gameBoard.originY+gameBoard.cursorRow*gameBoard.cellHeight;
					this.game.drawSpriteFrame(this.graphics,this.selectFrame,this.frame,cursorX, cursorY,false,0);
				}
				game.drawSoftKeys(graphics,(byte)2,(byte)1,game.leftSoftRect,game.rightSoftRect,false);
				// transitionDone false means a menu choice is waiting; stepWipe decides whether it has
				// finished.
				if(!game.transitionDone){//由对话框操作引起
					// frameImage is tiled over the whole screen while a wipe runs.
					game.tileImage(graphics,0,0,game.screenWidth,game.screenHeight,game.frameImage);
					//返回值 有 true，false两种
					game.transitionDone=game.wipe.stepWipe(this,confirmData);
					if(game.transitionDone) {//确认是选择确认对话框
					  // paused 1 here means a menu choice of settings or help finished its wipe,
					  // so that page is initialised.
					  if(paused==1){
					  if(confirmOption==1){//设置
					  	game.stages[1].init();
					  }else if(confirmOption==2){//帮助
					  	HelpPage s=(HelpPage)(game.stages[3]);
					  	s.init();
					  	s.index=0;
					  }
					  // A second wipe with confirmData 0 then runs on later frames; when it ends,
					  // paused is 0 and the branch below reopens the menu.
					  game.transitionDone=false;
					  confirmData=0;
					  paused=0;
					  return;
					  }
				  	//打开游戏菜单
					paused=1;

					game.imageMenu.open(this.menuSprite,this.messageBackground,this.messageCursor);
					return;
			  	}
				}
			}else if(state==3){
			//胜利后的处理
				if(game.newGame==1){
					// New games go to stage 6 after winning; the stage is initialised, this screen
					// is freed, then ScreenLoader loads it on its own thread.
					game.stages[6].init();
					releaseResources();
					new ScreenLoader(game,(byte)6);
				}else{
					x=(game.screenWidth-levelMask.getWidth())>>1;
					y=(game.screenHeight-levelMask.getHeight())>>1;
					graphics.drawImage(levelMask,x,y,20);
				    
				    // Only a left soft key is shown; any key press in state 3 calls completeLevel
				    // via onEvent.
				    game.drawSoftKeys(graphics,(byte)0,(byte)-1,game.leftSoftRect,null,false);
				}
			}
        }
    }
   //触屏
    public final int hitTest(int x,int y) {
    	// Touch input reaches the board and item slots only in state 2; otherwise the soft-key
    	// result is returned as is.
    	int buttonValue=game.resolveSoftKey(x,y,-1000);
    	if(state==2){
    		// A board tap returns -1005 and moves the cursor; touchInput 1 also selects the touch
    		// column of levelTimes on the next load.
    		if(x>=playArea[0]&&x<=playArea[0]+playArea[2]&&y>=playArea[1]&&y<=playArea[1]+playArea[3]&&playArea[0]>=0&&playArea[1]>=0){
    		  buttonValue=-1005;
    		  game.touchInput=1;
    		  // Example: originX 10, cellWidth 20 and x 55 give col 2.
    		  int col=(x-gameBoard.originX)/gameBoard.cellWidth;
              int row=(y-gameBoard.originY)/gameBoard.cellHeight;
              
      		  // The rectangle test is inclusive, so a tap on the far edge gives col equal to cols;
      		  // this check drops it.
      		  if(row<gameBoard.rows&&col<gameBoard.cols){
      			gameBoard.cursorRow=row;
      			gameBoard.cursorCol=col;
      		  }
    		}
    		// Item slots are tested after the board, and a hit returns at once instead of the
    		// board or soft-key value.
    		for(int i=0;i<iconArea.length;++i){
    			if(x>=iconArea[i][0]&&x<=iconArea[i][0]+iconArea[i][2]&&y>=iconArea[i][1]&&y<=iconArea[i][1]+iconArea[i][3]&&iconArea[i][0]>=0&&iconArea[i][1]>=0){
    				if(i==0){
    					// Returns the same key codes as the number keys 1, 3 and 9 so taps reach
    					// the item branch in onEvent.
    					return 49;
    				}else if(i==1){
    					return 51;
    				}else{
    					return 57;
    				}
    			}
    		}	
    		return buttonValue;
    	}
    	return buttonValue;
    }
    private void completeLevel() {
        // Progress for this point advances only when the played level is at or beyond the stored
        // progress, so replaying an earlier level changes nothing.
        LevelTransitionScreen s=(LevelTransitionScreen)game.stages[9];
        int level = game.pointLevel;
        int point= game.currentPoint;
        if(level>=game.pointProgress[point]){
            game.pointProgress[point]++;

        	// Reaching 6 opens the next point (only for points below 5) and sets replayMode on the
        	// transition screen.
        	if(game.pointProgress[point] >= 6) {
        		if(point < 5) {
        			game.pointProgress[point+1] = 0;
        		}
        		s.replayMode=1;
        	}
        	new SaveStore();
	        SaveStore.saveArray("llk1_hold",game.pointProgress);
        }
        // The transition screen is initialised before this screen frees its resources and
        // ScreenLoader loads stage 9.
        s.init();
        releaseResources();
        new ScreenLoader(game,(byte)9);
    }
	//键盘
    public final void onEvent(int keyCode,String keyName,int gameKeyCode) {
       // Keys are ignored while loading and while tiles fall.
       if(state==0||state==1){
       }else if(state==2){
           // No key is handled while a wipe is still running.
           if(!game.transitionDone) return;
    	   if(gameKeyCode==Canvas.UP){
    			// Arrow keys wrap: up from row 0 goes to the last row, and right from the last
    			// column goes to column 0.
    			if ( this.gameBoard.cursorRow > 0){
    				gameBoard.cursorRow-=1;
    			}else{
    				gameBoard.cursorRow= this.gameBoard.rows-1;
    			}
    		}else if(gameKeyCode==Canvas.LEFT){
    			if ( this.gameBoard.cursorCol > 0){
    				gameBoard.cursorCol-=1;
    			}else{
    				gameBoard.cursorCol= gameBoard.cols-1;
    			}
    		}else if(gameKeyCode==Canvas.DOWN){
    			if ( this.gameBoard.cursorRow < this.gameBoard.rows-1){
    				gameBoard.cursorRow+=1;
    			}else{
    				gameBoard.cursorRow=0;
    			}
    	   }else if(gameKeyCode==Canvas.RIGHT){
    			if ( this.gameBoard.cursorCol < gameBoard.cols-1){
    				gameBoard.cursorCol+=1;
    			}else{
    				gameBoard.cursorCol=0;
    			}
    	   }else if(gameKeyCode==Canvas.FIRE){
    		   gameBoard.select();
    	   } else if(keyCode==game.leftSoftKey){//暂停
    		   // stop 2 freezes tick's timer; elapsed time is banked into passtime so
    		   // onMessageAction can restart starttime.
    		   stop=2;
    		   game.dialogPanel.show("暂停中...",0,0);
    		   
    		   passtime+=(System.currentTimeMillis()-starttime);
    	   } else if(keyCode==game.rightSoftKey){//菜单
    		   passtime+=(System.currentTimeMillis()-starttime);
    		   paused=1;
    		   
    		   game.imageMenu.open(this.menuSprite,this.messageBackground,this.messageCursor);
    	   }else {
    			//道具
    			boolean useItem=false;
    			// 49, 51 and 57 are the key codes of the digits 1, 3 and 9, mapped to items 0, 1
    			// and 2.
    			if(keyCode==49){
    				Icon=0;
    			}else if(keyCode==51){			
    				Icon=1;
    			}else if(keyCode==57){
    				Icon=2;
    			}else{
    				return;
    			}
       			// With none left, the purchase prompt is shown and nothing is used.
       			if(game.counters[Icon]==0){//道具为0时显示购买提示
					//购买
					itemUsed=0;
					showCodeMessage();
				}else{//不为0使用道具
					if(keyCode==49){
						// The item is consumed only if findMatch(1) succeeds; otherwise the count
						// is kept.
						if(gameBoard.findMatch(1)){
							useItem=true;
							gameBoard.moveToFirstTile();
							game.counters[Icon]-=1;

						}
					}else if(keyCode==51){
						// The board is always shuffled, but the count drops only if findMatch(0)
						// finds a pair afterwards.
						gameBoard.shuffle();
						if(gameBoard.findMatch(0)){
							useItem=true;
							game.counters[Icon]-=1;
						}
					}else if(keyCode==57){
						// Banks elapsed time and restarts the clock so the refund applies to an
						// up-to-date passtime.
						passtime+=(System.currentTimeMillis()-starttime);
		         	   	starttime=System.currentTimeMillis();
		         	   	
						//返还30%的时间
						passtime-=(timeOut*1000*30/100);
						if(passtime<0l){
							passtime=0l;
							progress=100;
						}else{
							progress=(int)(timeOut*1000-passtime)*100/(timeOut*1000);
						}
						useItem=true;
						game.counters[Icon]-=1;
					}
					// Only a consumed item is written back to storage, under its own key.
					if(useItem) {
						new SaveStore();
						SaveStore.saveInt(mtime.game.GameText.itemKeys[Icon],game.counters[Icon]);
					}
		     }
       }
       }else if(state==3){
       	// In state 3 any key ends a non-new level immediately instead of waiting the 20 ticks.
       	if(game.newGame==0){
			completeLevel();
        }
       }
    
    }
    private void showCodeMessage(){
    	// Banks elapsed time; stop 4 lets onMessageAction handle the send-or-cancel answer.
    	passtime+=(System.currentTimeMillis()-starttime);
		 //道具使用完成 尝试发短信购买
 	   	stop=4;	
 	   	String msg = mtime.game.GameText.smsTips[Icon]; 
 	   	String smsIndex = smssended + ""; 
 	   	String replace = "*";
 	   	// Only the first '*' in the tip is replaced, by the current send count, e.g. "*" becomes
 	   	// "1" after one send.
 	   	int replaceIndex = msg.indexOf(replace);
 	   	if(replaceIndex >= 0) {
 	   		msg = 
 	   		msg.substring(0, replaceIndex) + 
 	   		smsIndex + 
 	   		msg.substring(replaceIndex + replace.length());
 	   	}
 	   	game.dialogPanel.show(msg,0,1);
    }
    public final void tick() {
		// Every tick requests a repaint, whatever the state.
		game.needsRepaint=true;
		if(state ==2){
		    	frame++;
		    	frame %=this.selectFrame.frameCount;
				flashing++;
				// flashing alternates 0 and 1, so below 20 percent paint skips the bar on every
				// other tick.
				flashing%=(2);
				// The cursor animation keeps running while the timer is frozen.
				if(paused!=0||stop!=0||!game.transitionDone) {// 游戏暂停不进行进度条重绘
					return;
				}
				// Example: timeOut 60, passtime 15000 and 15000 ms since starttime give (60000 -
				// 30000) * 100 / 60000 = 50.
				progress=(int)(timeOut*1000-passtime-(System.currentTimeMillis()-starttime))*100/(timeOut*1000);
				if(progress<=0){
					// stop 3 stops further timer updates and routes the dialog's answer to the
					// time-out branch of onMessageAction.
					stop=3;
		        	game.dialogPanel.show("时间就快到了,游戏将结束,加油啊！不想失败重新开始？马上使用时间道具吧!",0,0);
		        	game.playMusic((byte)4);
					return;
				}
			
    	}else if(state==3){
    		if(game.newGame==0){
    			frameCount++;
        		// About 20 ticks after the win the level completes on its own.
        		if(frameCount>=20){
        			completeLevel();
        		}
    		}
    	}
		
    }


	private void releaseResources() {
		// Frees every image, sprite and the board, and resets state to 0 so a later load and paint
		// start again from the loading screen.
		try{Thread.sleep(100L);}catch (Exception e){}
		background=null;

		//主菜单图片
		if(menuSprite!=null){
			menuSprite.release();
			menuSprite=null;
		}

		// These sprites are released without null checks, so this must only run after load has
		// loaded them.
		fontSprite.release();
		fontSprite=null;
		//数字图片
		numSprite.release();
		numSprite=null;
		//游戏图标图片
		iconSprite.release();
		iconSprite=null;
		//按键图标图片
		keySprite.release();
		keySprite=null;
		
		horizontalLine=null;
		verticalLine=null;
		timeBar.release();
		timeBar=null;
		toolSprite.release();
		toolSprite=null;
		selectFrame.release();
		selectFrame=null;
		//清除
		cleanIcon.release();
		cleanIcon=null;
		//提示或者对话菜单
		if(messageBackground!=null){
			messageBackground.release();
			messageBackground=null;
		}
		if(messageBackBorder!=null){
			messageBackBorder.release();
			messageBackBorder=null;
		}
		messageCursor=null;
		//胜利 或者 结束图片
		levelMask=null;
		/*算法 层面 待释放资源*/

		gameBoard.release();
		gameBoard=null;

        // iconArea and playArea are set to null below; load creates them again.
        state = 0;


        iconArea=null;
        //游戏区域
        playArea=null;

        passtime=0l;
        starttime=0l;

        frameCount = 0;

        paused=0;
        stop=0;
           

        game.listItems = null;
        System.gc();
        
    }
    public final void onMessageAction(int i){
    	// Dispatches on why the timer was stopped; i is the chosen dialog button, with 0 the first
    	// choice.
    	if(stop==1){//欢迎提示
    		starttime=System.currentTimeMillis();
    		stop=0;
    	}else if(stop==2){//暂停中...
    		starttime=System.currentTimeMillis();
    		stop=0;
    	}else if(stop==3){
    		stop=0;
    		// Choosing 0 uses a time item if one is left; passtime becomes 70 percent of the
    		// limit, e.g. timeOut 60 leaves 18 s.
    		if(i==0){
    			Icon=2;
    			if(game.counters[Icon]==0){
          			//购买
    				itemUsed=0;
    				showCodeMessage();
    			}else{
    				starttime=System.currentTimeMillis();
					passtime = timeOut*1000*70/100;
	            	this.game.counters[this.Icon]-=1;
	            	new SaveStore();
            		SaveStore.saveInt(mtime.game.GameText.itemKeys[Icon], game.counters[Icon]);
	            	this.game.playMusic( (byte)1 );
    			}
    		}else{//重新开始
    			// state 1 replays the fall on a reset board; its end in paint resets passtime and
    			// starttime.
    			paused=0;
    			frameCount=0;
		  		progress=100;
		  		gameBoard.reset();
		  		state=1;
    			this.game.playMusic( (byte)1 );
    			
    		}
    	}else if(stop==4){//短信发送选择窗口
    	   	// Choosing 0 starts a send; the result arrives through onSmsSuccess or onSmsFailure,
    	   	// and stop stays 4 meanwhile.
    	   	if(i==0 ){
        		game.dialogPanel.show("短信发送中,请稍候...",1,1);
				game.checkLicense(game.labelPairs[0][0], game.labelPairs[0][1]);
    		} else {
    			stop = 0;
        		starttime=System.currentTimeMillis();
    	   	}
    	}else if(stop==5){
    	   stop = 0;
    	   starttime=System.currentTimeMillis();
    	}else if(stop==6){
    	   stop = 0;
    	   starttime=System.currentTimeMillis();
    	}else if(stop==7){
    		// stop 7 reopens the in-game menu when its dialog is dismissed.
    		stop = 0;
    		paused = 1;
    		game.imageMenu.open(this.menuSprite,this.messageBackground,this.messageCursor);
    	}
    }
    public final void onMenuAction(int i){
    	// Kept for paint, which acts on it once the wipe finishes.
    	confirmOption=i; 
    	// -1 and 0 both close the menu and restart the clock from now.
    	if(i==-1){
    		paused=0;
    		starttime=System.currentTimeMillis();
    	}else if(i==0){
    		paused=0;
    		starttime=System.currentTimeMillis();
    	}else if(i==1){
    		// Settings and help run later, from paint via wipe.stepWipe.
    		game.transitionDone=false;
    		confirmData=1; 
    	}else if(i==2){
    		game.transitionDone=false;
    		confirmData=1;    
    	}else if(i==3){//结束游戏
			// Quitting goes to stage 2 for a new game and stage 7 otherwise, freeing this screen
			// first.
			if(game.newGame==1){
				game.stages[2].init();
				releaseResources();
				new ScreenLoader(game,(byte)2);
			} else {
				game.stages[7].init();
				releaseResources();
				new ScreenLoader(game,(byte)7);
			}
    	}
         
    }

    public final void onSmsSuccess(){
        // Each success counts one send, and the first is saved at once. Below two sends another
        // send starts, so the reward is granted after the second, when the count returns to 0.
        smssended++;
    	if(smssended == 1) {
		    new SaveStore();
		    SaveStore.saveInt(mtime.game.GameText.senNumKey,smssended);
    	}
        if(smssended<2){
        	game.dialogPanel.show("短信发送中,请稍候...",1,1);
			game.checkLicense(game.labelPairs[0][0], game.labelPairs[0][1]);
        }else{
        	smssended=0;
        	
        	// Grants per item; the chosen item gets 3. For example, Icon 2 adds 1, 0 and 3 to
        	// items 0, 1 and 2.
        	byte[] bytes=new byte[3];
			stop=0;
			starttime=System.currentTimeMillis();
        	
        	new SaveStore();
            SaveStore.saveInt(mtime.game.GameText.senNumKey,smssended);
        	if(Icon==0){
				bytes[0]=3;
				bytes[1]=1;
				bytes[2]=0;
			}else if(Icon==1){
				bytes[0]=0;
				bytes[1]=3;
				bytes[2]=1;
			}else if(Icon==2){
				bytes[0]=1;
				bytes[1]=0;
				bytes[2]=3;
				// If time had already run out, one granted time item is spent at once, restoring
				// 30 percent of the limit, so only 2 are added.
				if(progress<=0){
					bytes[2]-=1;
					starttime=System.currentTimeMillis();
					passtime = timeOut*1000*70/100;
	            	this.game.playMusic( (byte)1 );
					
				}
			}
        	// Only items with a positive grant are updated and saved.
        	for(byte i=0;i<bytes.length;i++){
        		if(bytes[i]>0){
        			this.game.counters[i]+=bytes[i];
        			SaveStore.saveInt(mtime.game.GameText.itemKeys[i],this.game.counters[i]);
        		}
        	}
        }
    }
    
    
    public final void onSmsFailure(){
    	game.dialogPanel.show("短信发送失败!!!",0,0);
    	// stop 6 makes dismissing the failure dialog restart the clock.
    	stop=6;
    }
}
