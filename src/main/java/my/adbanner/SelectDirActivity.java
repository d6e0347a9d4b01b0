package my.adbanner;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.DocumentEntry;
import app.jaltetia.EntryFilter;
import app.jaltetia.BookContent;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;

public class SelectDirActivity extends ListActivity {
	LayoutInflater inflater;
	TextView pathView;
	TextView statusView;
	ListView listView;
	View emptyView;
	ViewGroup adBox;
	String helpUrl;
	String action;
	boolean writeOnly;
	/**
	 * Set from the comma-separated "findfile" extra; when non-null the activity picks a file, so
	 * the confirm and cancel buttons are hidden and matching files are listed next to directories.
	 */
	String[] findFileNames;
	AdBanner adView;
	
	/**
	 * The directory being shown. Every listing routine sets it before reading it, and
	 * updatePathText, refresh2 and goParent all read it.
	 */
	File currentDir;
	/**
	 * Stack of earlier directories. An entry is pushed only when the target differs from
	 * currentDir and the caller asks for history; onKeyDown pops it.
	 */
	ArrayList history=new ArrayList();
	/**
	 * Static, so it is shared by every instance and backs each FileAdapter. It is cleared and
	 * refilled on every listing, and a new adapter is set afterwards.
	 */
	static final List entries=new ArrayList();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Static reference to the live activity, cleared again in onDestroy.
		instance=this;
		try{
			AppUtils.applyEdgeToEdgeTheme(this, false);
			setContentView(LayoutIds.dirlayout);
			inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView=getListView();
			pathView=(TextView)findViewById(ViewIds.currpath_name2);
			statusView=(TextView)findViewById(ViewIds.bottomstatus);
			// updatePathText tests the same bit before writing counts into statusView.
			if((MainActivity.optionFlags&0x10000000)==0)// 하단 상태 표시 옵션
				statusView.setVisibility(View.GONE);
			if((MainActivity.themeFlags&0xff00)==256)// 흰색 테마
				pathView.setBackgroundResource(DrawableIds.yellowb_w);
			pathView.setSelected(true);
			emptyView=this.findViewById(ViewIds.nocontent);
	
			final Intent callr=getIntent();
			String ff=callr.getStringExtra("findfile");
			// For example "txt,epub" becomes {"txt","epub"}. Each part is compared with equals
			// against AppUtils.getFileExtension, so spaces or case differences stop a match.
			if(ff!=null)findFileNames=ff.split(",");
			
			String ttt=callr.getStringExtra("title");
			if(ttt!=null) ((TextView)findViewById(ViewIds.currpath_title)).setText(ttt);
			
			helpUrl=callr.getStringExtra("help");
			action=callr.getStringExtra("action");
			writeOnly=callr.getBooleanExtra("onlywrite", false);
			// The search action starts at MainActivity.searchFolder or homeDir and leaves lastDir
			// untouched.
			if("search".equals(action))currentDir=(MainActivity.searchFolder!=null ? new File(MainActivity.searchFolder) : MainActivity.homeDir);
			else{
				// Start directory priority: an explicit "file" extra, then lastDir when "last" is
				// true and lastDir exists, else homeDir. Each choice also updates lastDir.
				ttt=callr.getStringExtra("file");
				if(ttt!=null){//지정한 위치부터 시작
					currentDir=new File(ttt);
					lastDir=currentDir;
				}else if(callr.getBooleanExtra("last", false)&&lastDir!=null)//마지막 위치를 기억하고있다가 열기
					currentDir=lastDir;
				else currentDir=lastDir=MainActivity.homeDir;
				// With writeOnly set, an unwritable start directory falls back to external
				// storage.
				if(writeOnly&&!currentDir.canWrite())
					currentDir=lastDir=Environment.getExternalStorageDirectory();//내부SD
			}
			
			if(MainActivity.fullscreenMode>0)getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			final View curr30=findViewById(ViewIds.bg30);
			final View curr50=findViewById(ViewIds.bg50);
			// In file mode the only way to finish with a result is tapping a file in
			// onListItemClick.
			if(findFileNames!=null){
				curr30.setVisibility(View.GONE);
				curr50.setVisibility(View.GONE);
			}else{
				curr30.setOnClickListener(new View.OnClickListener(){//선택확인 버튼
						@Override
						public void onClick(View v){
							String ch=currentDir.getAbsolutePath();
							// The else below belongs to this outer if, so a USB path can be
							// confirmed only under the search action; everywhere else a USB path
							// gets the "USB" toast.
							if("search".equals(action)||!BookContent.isInUsbRoot(ch))
								if(writeOnly&&!currentDir.canWrite())//쓰기전용인데 쓰기권한 없는 디렉토리
									Toast.makeText(SelectDirActivity.this,getString(ResourceIds.notexist).replace("{0}",currentDir.getName()), Toast.LENGTH_LONG).show();
								else{//선택 성공
									lastDir=currentDir;
									Intent resultIntent = new Intent();
									// Copies the caller's own extras into the result, so the
									// caller gets its request values back alongside "home".
									resultIntent.putExtras(getIntent());
									resultIntent.putExtra("home",ch);
									SelectDirActivity.this.setResult(RESULT_OK, resultIntent);
									finish();
								}
							else//선택불가
								Toast.makeText(SelectDirActivity.this, getString(ResourceIds.notexist).replace("{0}", "USB"), Toast.LENGTH_LONG).show();
						}
					});
				
				curr50.setOnClickListener(new View.OnClickListener(){//취소 버튼
						@Override
						public void onClick(View v){
							finish();
						}
					});
			}
			try{
				// If this throws, the assignment does not happen and DriveChooser.files keeps its
				// earlier value.
				DriveChooser.files=UsbStorageHelper.listStorageRoots(this);
			}catch(Exception ex){}// 내부/외부 SD 카드의 루트 디렉터리 목록
			// A null target lists currentDir without pushing history.
			navigateTo(null);
			
			if(MainActivity.adMode==1){
				adBox=(ViewGroup)findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}
		}catch(final OutOfMemoryError ex){AppUtils.sendErrorReport(this,AppUtils.stackTraceToString(ex),ResourceIds.oom);}
		catch(final Throwable ex){AppUtils.sendErrorReport(this,AppUtils.stackTraceToString(ex),ResourceIds.errormail_title);}
	}// 초기화 끝
	
	/**
	 * Reloads the storage roots and re-lists the current directory without touching history. A USB
	 * path with no root falls back to homeDir.
	 */
	public void refresh2(View v){//새로고침
		DriveChooser.files=UsbStorageHelper.listStorageRoots(this);// 내부/외부 SD 카드의 루트 디렉터리 목록
		if(BookContent.isInUsbRoot(currentDir.getAbsolutePath())){
			if(BookContent.getRoot()==null)
				navigateTo(MainActivity.homeDir);
			else openPath(currentDir, false);
		}else listDirectory(resolveReadable(currentDir), false);
		
		updatePathText();// 경로 본문 텍스트 업데이트
	}
	
	void updatePathText(){// 경로 본문 텍스트 업데이트
		String ch=currentDir.getAbsolutePath();
		if(BookContent.isInUsbRoot(ch))
			pathView.setText(BookContent.toUsbPath(currentDir));// USB
		else pathView.setText(ch);// 외부SD,내부SD
		pathView.setSelected(true);
		
		if((MainActivity.optionFlags&0x10000000)!=0)
			statusView.setText(getString(ResourceIds.statusf3).replace("{0}",String.valueOf(fileCount))//모든파일수
				.replace("{1}",String.valueOf(entries.size())));//보이는디렉토리수+필터에 통과한 파일수
	}
	
	static File lastDir;

	/**
	 * Returns the target if it is readable. Otherwise it returns the parent if that exists and can
	 * be entered, with a toast. Failing both, it returns external storage with the "moveinitial"
	 * toast, naming the target or "?" for null.
	 */
	private File resolveReadable(File targetDir) {
		if (targetDir != null && targetDir.canRead()) return targetDir;

		String path;
		if (targetDir != null) {
			path = targetDir.getName();
			File parent = targetDir.getParentFile();
			if (parent != null && parent.exists() && parent.canExecute()) {
				Toast.makeText(this, getString(ResourceIds.notexist).replace("{0}", path), Toast.LENGTH_LONG).show();
				return parent;
			}
		} else path = "?";

		Toast.makeText(this, getString(ResourceIds.moveinitial).replace("{0}", path), Toast.LENGTH_LONG).show();
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Count of non-directory entries seen by the last filter, including those filtered out; shown
	 * as the total in the status line.
	 */
	int fileCount;
	
	void navigateTo(File file){
        listDirectory(file, true);
	}

	/**
	 * With a null target, currentDir is re-listed and newDir stays false, so the scroll position
	 * is kept.
	 */
	void listDirectory(File target, boolean saveHistory) {
		boolean newDir = false;
		if (target != null) {
			newDir = !target.equals(currentDir);

			if (newDir && saveHistory) history.add(currentDir);

			currentDir = target;
		}

		entries.clear();
		fileCount = 0;
		// Directories pass unless their name starts with "." and the option bit is clear, so
		// ".cache" is hidden by default. Every non-directory increments fileCount before the
		// extension test.
		File[] fl=currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if(f.isDirectory())return (MainActivity.fileFilter2&0x200000)!=0||!f.getName().startsWith(".");// 숨김 디렉토리 표시 옵션
					fileCount++;
					if(findFileNames==null)return false;
					String ext=AppUtils.getFileExtension(f.getName());
					for(String name : findFileNames)
						if(name.equals(ext))return true;
					return false;
			}});
		// A missing or empty listing shows emptyView and returns before any adapter is set.
		if (fl == null || fl.length == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}

		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		List<File> files=new ArrayList();
		for(int i=0;i<fl.length;i++)files.add(fl[i]);
		// 파일 목록 정렬
		try{ Collections.sort(files,new Comparator(){
					public int compareFiles(File f1, File f2) {
						final boolean d1=f1.isDirectory();
						final boolean d2=f2.isDirectory();
						if(d1&&!d2)return -1;
						else if(!d1&&d2)return 1;
						else return AppUtils.compareNames(f1.getName(),f2.getName());
					}
					@Override
					public int compare(Object p1, Object p2) {
						return compareFiles((File)p1,(File)p2);
					}
				});
		}catch(Exception ex){}
		// Each wrapper gets a null second argument.
		for(Iterator<File> it=files.iterator();it.hasNext();)entries.add(new FileEntry.ObjectEntry(it.next(),null));

		// Reads the first visible row and its pixel offset before swapping the adapter, then
		// restores them, so a refresh does not jump to the top.
		if (!newDir) {// 같은 디렉토리면 스크롤 위치 유지
			final int index=listView.getFirstVisiblePosition(); 
			View v=listView.getChildAt(0);
			int top=v!=null?v.getTop():0;

			setListAdapter(new FileAdapter(this));

			listView.setSelectionFromTop(index, top);
		} else setListAdapter(new FileAdapter(this));
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// The clicked entry's File; USB entries are also Files built from their absolute path.
		File item = ((FileEntry) listView.getItemAtPosition(position)).get();
		
		// In file mode, a tap on a file ends the activity. The File goes out as the Serializable
		// "file" extra, and its parent becomes lastDir.
		if (findFileNames!=null&&item.isFile()) {
			lastDir=item.getParentFile();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("file", item);
            setResult(RESULT_OK, resultIntent);
            finish(); return;
        }
		
		// A USB path with no document root cannot be listed, so the view returns to homeDir.
		if(BookContent.isInUsbRoot(item.getAbsolutePath())){
			if(BookContent.getRoot()!=null)
				openPath(item, true);
			else navigateTo(MainActivity.homeDir);
		}else if (!item.canRead()) {
			Toast.makeText(this, getString(ResourceIds.notexist).replace("{0}", item.getName()), Toast.LENGTH_LONG).show();
		}else{
			// Under writeOnly, unwritable directories cannot be entered.
			if(writeOnly&&!item.canWrite()){//쓰기전용인데 쓰기권한 없는 디렉토리
				Toast.makeText(this, getString(ResourceIds.notexist).replace("{0}", item.getName()), Toast.LENGTH_LONG).show();
				return;
			}
			navigateTo(item);
		}
		updatePathText();
	}
	
	void openPath(File f,boolean sethist){
		boolean neew=!f.equals(currentDir);
		if(neew&&sethist)history.add(currentDir);
		currentDir=f;
		entries.clear();
		final DocumentEntry df=toDocumentFile(currentDir);

		if(df==null){
			setListAdapter(new FileAdapter(this));
			return;
		}
		showEntries(df,neew);
	}
	
	/**
	 * With a root set, the root itself is returned when the path equals MainActivity.usbPath or
	 * the root's document id equals the directory name plus ":"; otherwise
	 * BookContent.findDocument looks it up. Without a root, a tree URI is built and a persisted
	 * permission taken to create the root. If no permission has been granted yet, a dialog offers
	 * request code 44, which onActivityResult handles, and this returns null.
	 */
	private DocumentEntry toDocumentFile(File targetDir) {
		final DocumentEntry root = BookContent.getRoot();
		if(root!=null) {// DocumentFile 루트가 있을 때
			String currentPath = targetDir.getAbsolutePath();

			if (currentPath.equals(MainActivity.usbPath) || BookContent.getRoot().getDocumentId().equals(targetDir.getName() + ":")) {
				return root;
			} else return BookContent.findDocument(targetDir, false);
		}

		// USB 접근 권한 요청 :: Create USB OTG path Tree Uri
		final Uri uri = UsbStorageHelper.getTreeUri(targetDir);
		if(uri==null) return null;
		
		if(UsbStorageHelper.takePersistablePermission(this,uri))// 퍼미션 체크와 승인
	        return BookContent.setRoot(this,uri);
	    else{// 퍼미션 받은적 없음
	    	MainActivity.infoDialog=new PermissionDialog(this,getString(ResourceIds.guide_needperm2).replace("{0}",targetDir.getName()),DrawableIds.perm_guide2,ResourceIds.cnl){
				@Override
				public void onConfirmed(){// 확인버튼 클릭시 실행하는 메서드
					MainActivity.infoDialog=null;
					UsbStorageHelper.requestTreeAccess(SelectDirActivity.this, uri, 44);// 권한 요청
				}
				@Override
				public void onCancelled(){// 취소버튼 클릭시 실행하는 메서드
					MainActivity.infoDialog=null;
				}
			};MainActivity.infoDialog.resizeDialog();
		}
		return null;
	}
	
	/**
	 * USB counterpart of listDirectory. Folders are always accepted here, with no hidden-name
	 * option, and files are counted and matched by extension in the same way.
	 */
	private void showEntries(CloudFile dir, boolean resetScroll) {
		fileCount = 0;
		List fl=dir.listFiltered(new EntryFilter(){
				@Override
				public boolean accept(String name, boolean parent, boolean isFile){
					if(isFile){
						fileCount++;
						if(findFileNames==null)return false;
						String ext=AppUtils.getFileExtension(name);
						for(String findName : findFileNames)
							if(findName.equals(ext))return true;
						return false;
					}
					return true;
				}
			});
        // Returns early only when nothing passed and no file was seen. Files that all fail the
        // match still fall through and make the list visible with no rows.
        if (fl.size() == 0 && fileCount == 0) {
        	setListAdapter(new FileAdapter(this));
            return;
        }
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		try{
            Collections.sort(fl, new Comparator(){
					public int compareItems(CloudFile item1, CloudFile item2) {
						if(item1.isFolder() && !item2.isFolder()) return -1;
                        else if(!item1.isFolder() && item2.isFolder()) return 1;
                        else return AppUtils.compareNames(item1.getValue2(), item2.getValue2());
					}
					@Override
					public int compare(Object i1, Object i2){
						return compareItems((CloudFile)i1, (CloudFile)i2);
					}
				}
            ); }catch(Exception ignore){}
        // Each entry is turned back into a File by absolute path, so clicks and back navigation
        // use the same isInUsbRoot checks as plain paths.
        for(CloudFile entry : (List<CloudFile>) fl) entries.add(new FileEntry.ObjectEntry(new File(entry.getAbsolutePath()), null));
        if (!resetScroll) {
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = v != null ? v.getTop() : 0;

            setListAdapter(new FileAdapter(this));

            listView.setSelectionFromTop(index, top);
        } else setListAdapter(new FileAdapter(this));
    }
	
	/**
	 * Refreshes the storage roots. A single root is opened directly; several roots open a chooser
	 * in which USB roots are labelled "USB OTG (name)".
	 */
	public void goSDcard(View v){//외부SD카드로 가기
		List roots=UsbStorageHelper.listStorageRoots(this);
		DriveChooser.files=roots;
		if(roots==null||roots.size()==0){
			Toast.makeText(this, getText(ResourceIds.nosdcard), Toast.LENGTH_LONG).show();
		}else if(DriveChooser.files.size()==1){
			File file=(File)DriveChooser.files.get(0);
			if(BookContent.isInUsbRoot(file.getAbsolutePath())){
				openPath(file, true);
			}else navigateTo(resolveReadable((File)DriveChooser.files.get(0)));
			updatePathText();
		}else{// 여러 개일 때만 선택 대화창
			final int size=DriveChooser.files.size();
			CharSequence name[]=new CharSequence[size];
			final boolean[] is_usb=new boolean[size];
			for(int i=0;i<size;i++){
				File file=(File)DriveChooser.files.get(i);
				if(BookContent.isInUsbRoot(file.getAbsolutePath())){
					is_usb[i]=true;
					name[i]="USB OTG ("+file.getName()+")";
				}else{
					name[i]=file.getAbsolutePath();
					is_usb[i]=false;
				}
			}
			// is_usb is fixed when the dialog is built. which is bounds-checked because
			// DriveChooser.files is a static that refresh2 or onCreate can replace.
			new AlertDialog.Builder(this).setTitle(ResourceIds.selectpath).setSingleChoiceItems(name, -1, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						
						AppUtils.dismissQuietly(dialog);
						if(which>=DriveChooser.files.size())return;
						
						if(is_usb[which]){// USB
							openPath((File)DriveChooser.files.get(which), true);
						}else navigateTo(resolveReadable((File)DriveChooser.files.get(which)));
						updatePathText();
					}
		    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						AppUtils.dismissQuietly(dialog);
					}
		    }).show();
		}
	}
	
	public void goRoot(View v){
		navigateTo(Environment.getExternalStorageDirectory());
		updatePathText();
	}

	/**
	 * On USB, moves to the parent document unless already at the root, and pushes no history. On
	 * plain paths, the parent must exist and be readable, and also writable under writeOnly.
	 */
	public void goParent(View v){
        if (BookContent.isInUsbRoot(currentDir.getAbsolutePath())) {// 현재 경로가 USB
            if (BookContent.getRoot() == null) {// USB가 없는 상태에서 경로는 USB
                navigateTo(MainActivity.homeDir);
            } else {
                DocumentEntry doc = BookContent.findDocument(currentDir, false);
                if (doc != null && doc != BookContent.getRoot()) {
                    entries.clear();
                    currentDir = currentDir.getParentFile();
                    // currentDir moves to the parent File while the listing comes from
                    // doc.parent(), with the scroll reset.
                    showEntries(doc.parent(), true);
                    updatePathText();
                }
            }
        }else{// 현재 경로가 외부SD/내부SD
            File file = currentDir.getParentFile();
            if (file == null || !file.canRead()) {
                // The duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, getString(ResourceIds.notexist).replace("{0}", file != null ? file.getName() : "?"), 1).show();
                return;
            }
            if (writeOnly && !file.canWrite()) {
                Toast.makeText(this, getString(ResourceIds.notexist).replace("{0}", file.getName()), 1).show();
                return;
            }
            navigateTo(file);
        }
        updatePathText();
	}
	
	/**
	 * Removes every history entry that lies under the USB root.
	 */
	void pruneHistory(){// 히스토리에서 USB 경로 삭제
		for(final Iterator it=history.iterator();it.hasNext();)
            if(BookContent.isInUsbRoot(((File)it.next()).getAbsolutePath()))it.remove();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// History is used only when MainActivity.backspace is 2. If the popped entry was the
			// last one and equals currentDir, control falls through to finish: with history [A]
			// and current A, back closes the activity.
			if(MainActivity.backspace==2&&history.size()!=0){// 뒤로가기로 이전 디렉토리 이동
				File f=(File) history.remove(history.size()-1);
				if(!(history.size()==0&&f.equals(currentDir))){
					if(BookContent.isInUsbRoot(f.getAbsolutePath()))
                        openPath(f, false);
					else listDirectory(f,false);
                    updatePathText();
					return true;
				}
            }
			finish();
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Uses the shared entries list and reuses rows through a ViewHolder stored in the view tag.
	 */
	public class FileAdapter extends ArrayAdapter{//테마 + 디렉토리/파일 구분아이콘
		public FileAdapter(Context context){
			super(context,LayoutIds.file_row5, entries);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup vgroup){
			ImageView icon;
			TextView fileNoView;
			if(view==null){
				view=inflater.inflate(LayoutIds.file_row5, vgroup, false);
				fileNoView=(TextView)view.findViewById(ViewIds.fileno);
				icon=(ImageView)view.findViewById(ViewIds.icon);
				view.setTag(new ViewHolder(icon,fileNoView));
			}else{
				icon=(((ViewHolder)view.getTag())).icon;
				fileNoView=(((ViewHolder)view.getTag())).fileNoView;
			}
			
			File file=((FileEntry)entries.get(position)).get();
			// The white theme uses the black folder icon and dark text. Files get a type icon only
			// in file mode, which is the only mode that lists files.
			if((MainActivity.themeFlags&0xff00)==256){// 흰색 테마
				view.setBackgroundResource(DrawableIds.dialog_list_selector_w);
				if(findFileNames!=null&&file.isFile()){
					ReadCache.setFileIcon(SelectDirActivity.this, icon, file.getName(), 0);
				}else icon.setImageBitmap(IconCache2.getIconFolderBlack(SelectDirActivity.this));
				fileNoView.setTextColor(0xff3f3f3f);//그레이
			}else{
				view.setBackgroundResource(DrawableIds.dialog_list_selector);
				if(findFileNames!=null&&file.isFile()){
					ReadCache.setFileIcon(SelectDirActivity.this, icon, file.getName(), 0);
				}else icon.setImageBitmap(IconCache.getIconFolder(SelectDirActivity.this));
				fileNoView.setTextColor(0xffC0C0C0);//그레이
			}
			
			fileNoView.setText(file.getName());
			return view;
		}
		
		public class ViewHolder{
			ImageView icon;
			TextView fileNoView;
			
			public ViewHolder(ImageView ic, TextView fileno){
				icon=ic;
				fileNoView=fileno;
			}
		}
	}
	
	static SelectDirActivity instance;
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the banner so it does not keep running after the activity is gone.
		if(adView!=null){
			adView.cancelPending();
			adView=null;
		}
		instance=null;
		System.gc();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Orientation value 4 locks to the current rotation; any other value is requested
		// directly.
		if(MainActivity.orientation!=4)setRequestedOrientation(MainActivity.orientation);
		else AppUtils.lockOrientationByRotation(this);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		// Refreshes the path and counts each time the activity returns to the foreground.
		updatePathText();
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus){
		// The banner starts when the window gains focus and is cancelled when it loses focus.
		if(focus)startAd();
		else if(adView!=null){
			adView.cancelPending();
			adView=null;
		}
	}
	
	/**
	 * Cancels any earlier banner first. adBox is set in onCreate only under the same adMode check,
	 * so it is non-null here.
	 */
	public void startAd(){
		if(adView!=null)adView.cancelPending();
		if(MainActivity.adMode==1)
			(adView=AdBanner.getInstanceForHeight(adBox, this)).refreshAndRun();
	}
	
	/**
	 * The caller's "help" extra replaces the default page.
	 */
	public void goHelp(View v){//도움말
		final Intent browser;
		if(helpUrl!=null)browser=new Intent(Intent.ACTION_VIEW,Uri.parse(helpUrl));
		else browser=new Intent(Intent.ACTION_VIEW,Uri.parse("https://help.example/select-dir"));
		browser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(browser);
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent resultData){
		super.onActivityResult(requestCode, resultCode, resultData);
		if(requestCode!=44||resultData==null)return;// 44: USB 트리 접근 요청
		if(resultCode!=RESULT_OK)return;
		Uri uri = resultData.getData();
		if(uri==null)return;
		if(UsbStorageHelper.takePersistablePermission(this,uri))
           showEntries(BookContent.setRoot(this,uri),true);
	}
}
