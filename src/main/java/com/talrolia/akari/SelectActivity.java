/*
 * Lets the user pick a location either by prefecture and city spinners (rbt1) or from a
 * most-recent-first history list (rbt2), and also pick the period for forecast comments. onCreate
 * loads the history ids (LastId0..19, IdNum) and the period (SugiTerm) from SharedPreferences and
 * fills the prefecture spinner. onStart selects the prefecture of the newest history entry, and
 * the resulting onItemSelected call fills the city spinner. onResume rebuilds the history and
 * period spinners. onClick moves the chosen id to the front of the history, saves everything, sets
 * it as PL's current pin and finishes with RESULT_OK; ReadRireki and WriteRireki separately keep a
 * comma-separated history file.
 */
package com.talrolia.akari;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SelectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * The spinners assume pinLink is grouped by nKenNum with values 0,1,2… in order, so that a
	 * prefecture's spinner position equals its nKenNum.
	 */
	PinList PL = PinList.getInstance();

	private SharedPreferences spf;
	private Spinner spi1, spi2, spi3, spi4;
	private int nTmp;
    private String sTmp;

    private RadioButton rbt1, rbt2;
    private Button btn1;
    /**
     * Stays 1 until the first prefecture selection, so the newest history city is restored into
     * the city spinner only once.
     */
    private int fFirst = 1;

    SharedPreferences.Editor editor;

    // 履歴の管理

    private int F_not_rireki_web = 0; // 1なら履歴変更しない。rbt2が変化する場合。

    /**
     * pinLink index used for every history slot that has no stored value.
     */
    final private int DEFAULT_PAGE = 596;

    private int gn_ken_id;
    private int gn_shi_id_pos;
    private int VERSION_RIREKI  = 1;
    private int RIREKI_MAX = 20;
    /**
     * Records parsed from the history file by ReadRireki; WriteRireki writes them back out.
     */
    private Rireki[] gc_rireki = new Rireki[RIREKI_MAX];
    private int gn_rireki_num = 0;
    private int gn_rirekimax = RIREKI_MAX;
    private Rireki gc_cur_rireki = new Rireki();
    /**
     * pinLink indices, newest first; only the first g_rireki_num slots are shown or saved.
     */
    private int g_rireki_id[] = new int[RIREKI_MAX];
    private int g_rireki_num = 0;
    private String FILENAME="rireki.txt";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		spf = PreferenceManager.getDefaultSharedPreferences(this);

		// All 20 slots are loaded, not only IdNum of them, so the shifts in onClick always copy
		// defined values.
		for(int i=0; i<RIREKI_MAX; i++){
			String tag = "LastId" + i;
			g_rireki_id[i] = spf.getInt(tag, DEFAULT_PAGE);
		}
		// Defaults to 1, so a first launch shows a single history entry, DEFAULT_PAGE.
		g_rireki_num = spf.getInt("IdNum", 1);
		PL.sugi_term_past = spf.getInt("SugiTerm", 1);
	    editor = spf.edit();

		// Leaving with the back key reports a cancel; only onClick replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.main);

		// spinner1 県の selector
		spi1 = (Spinner) findViewById(R.id.spinner1);
		spi1.setOnItemSelectedListener(this);

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Starts at -1 so the first entry always adds a name; e.g. nKenNum 0,0,1,1,1,2 yields
		// three prefecture names.
		int kenNum = -1;
		for(int i = 0; i < PL.pinLink.length; i++){
			PinpointLink pin = PL.pinLink[i];
			if(pin.nKenNum != kenNum){
				kenNum = pin.nKenNum;
				adapter1.add(pin.sKen);
			}
		}
		spi1.setAdapter(adapter1);

		// spinner2 市の selector
		spi2 = (Spinner) findViewById(R.id.spinner2);
		spi2.setOnItemSelectedListener(this);

		// spinner3 履歴 の selector
		spi3 = (Spinner) findViewById(R.id.spinner3);
		spi3.setOnItemSelectedListener(this);

		rbt1 = (RadioButton) findViewById(R.id.radioButton1);
		rbt2 = (RadioButton) findViewById(R.id.radioButton2);

		// spinner4 杉花粉の selector
		spi4 = (Spinner) findViewById(R.id.spinner4);
		spi4.setOnItemSelectedListener(this);

		btn1 = (Button) findViewById(R.id.button1);
		btn1.setOnClickListener(this);
	}
	@Override
	protected void onStart() {
		    super.onStart();
	    	int pid = g_rireki_id[0];
	        PinpointLink pin = PL.pinLink[pid];
	        // Selecting the prefecture fires onItemSelected for spi1, which fills spi2 and, on
	        // this first pass, selects the city.
	        spi1.setSelection(pin.nKenNum);
	}
	@Override
	protected void onResume() {
		super.onResume();

		int pid;
		PinpointLink pin;
		// spinner3 履歴 の selectorの初期化
		 ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		 adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		 // Adapter position r shows g_rireki_id[r]; onClick relies on this to map the history
		 // selection back to an id.
		 for(int i = 0; i<g_rireki_num; i++){
			 pid = g_rireki_id[i];
			 pin = PL.pinLink[pid];
			 sTmp = pin.sKen + pin.sShi;
			 adapter3.add(sTmp);
		 }
		 spi3.setAdapter(adapter3);

 		// spinner4 杉花粉の selectorの初期化
		 ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		 adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 adapter4.add("１日以内の予報コメントを表示");
		 adapter4.add("１週間以内の予報コメントを表示");
		 adapter4.add("１月以内の予報コメントを表示");
		 adapter4.add("１年以内の予報コメントを表示");

		 spi4.setAdapter(adapter4);
		 // The position 0–3 is kept in PL.sugi_term_past; SugiGet turns it into a number of hours.
		 spi4.setSelection(PL.sugi_term_past);

	}
    public void onClick(View v) {
    	int pid = -1;

    	if(rbt1.isChecked() ){
    		F_not_rireki_web = 1;
    		gn_ken_id = spi1.getSelectedItemPosition();
    		gn_shi_id_pos = spi2.getSelectedItemPosition();
    		// The city position counts only entries with the chosen nKenNum; e.g. prefecture 2,
    		// city position 1 picks the second entry whose nKenNum is 2.
    		int n_shi_id = 0;
    		for(int i=0; i<PL.pinLink.length; i++){
    			PinpointLink pin = PL.pinLink[i];
    			if(pin.nKenNum == gn_ken_id){
    				if(n_shi_id == gn_shi_id_pos){
   						pid = i;
   			    		break;
    				}
    				n_shi_id++;
    			}
    		}
    	}
	// If both buttons report checked, the history choice overrides the spinner choice.
	if(rbt2.isChecked()){
	    pid = g_rireki_id[spi3.getSelectedItemPosition()];
	}

	// pid stays -1 when neither button is checked or no city matches; nothing is saved and the
	// activity stays open.
	if(pid < 0) return;

	PinpointLink pin = PL.pinLink[pid];

	int r;
	for(r = 0; r<g_rireki_num; r++){
	    if(pid == g_rireki_id[r] ) break;
	}
	// A new id shifts every slot right, dropping the last, and the count grows up to 20; e.g.
	// [5,9,3] with 7 picked becomes [7,5,9,3].
	if(r==g_rireki_num){
	    for(int i=RIREKI_MAX-1; i>=1; i--){
		   g_rireki_id[i] = g_rireki_id[i-1];
	    }
	    g_rireki_id[0] = pid;
	    if(g_rireki_num < RIREKI_MAX) g_rireki_num++;
	} else {
	    // 入れ替え
	    for(int i=r; i>=1; i--){
		   g_rireki_id[i] = g_rireki_id[i-1];
	    }
	    g_rireki_id[0] = pid;
	}

	// Only the first g_rireki_num slots are written; older keys beyond them stay stored but IdNum
	// limits what is shown.
	for(int i=0; i<g_rireki_num; i++){
		String tag = "LastId" + i;
		editor.putInt(tag, g_rireki_id[i]);
	}
	editor.putInt("IdNum", g_rireki_num);

	PL.sugi_term_past = spi4.getSelectedItemPosition();
	editor.putInt("SugiTerm", PL.sugi_term_past);
	// commit writes synchronously, so the preferences are stored before finish.
	editor.commit();

	PL.setCurrentPin(g_rireki_id[0]);
    Intent data = new Intent();
	setResult(RESULT_OK, data);
	finish();
    }

	/**
	 * Returns pid's position among the entries sharing its nKenNum, the reverse of onClick's
	 * lookup; e.g. if entries 10, 11 and 12 form one prefecture, pid 12 gives 2.
	 */
	int getShiSelect(int pid){
		int n = 0;
    	PinpointLink pin=PL.pinLink[pid];

    	for(int i=0; i<PL.pinLink.length; i++){
			PinpointLink pin2 = PL.pinLink[i];
			if(pin.nKenNum == pin2.nKenNum){
					if(i == pid) break;
				n++;
			}
    	}
    	return n;
	}
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id){

		// A change in the prefecture or city spinner marks the spinner choice (rbt1), and each
		// prefecture change rebuilds the city list.
		if(parent == spi1 ){
			rbt1.setChecked(true);

			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			adapter2.clear();
			for(int idx = 0; idx < PL.pinLink.length; idx++){
				PinpointLink pin = PL.pinLink[idx];
				if(pin.nKenNum == position){
					adapter2.add(pin.sShi);
				}
			}
			spi2.setAdapter(adapter2);

			// Setting a new adapter resets the city position, so the saved city is applied only on
			// the first fill.
			if(fFirst == 1){
				int selshi = getShiSelect(g_rireki_id[0]);
				spi2.setSelection(selshi);
				fFirst = 0;

			}

		}
		if(parent == spi2 ){
			rbt1.setChecked(true);
		}
		if(parent == spi3 ){
			if(F_not_rireki_web == 0){
				rbt2.setChecked(true);
			}
			F_not_rireki_web = 0;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	/**
	 * Clears all 20 records, checks the version line, then reads up to gn_rirekimax lines of
	 * date,type,shiId,keido,ido,flg.
	 */
	void ReadRireki() {
		for(int i = 0; i<RIREKI_MAX; i++){
			gc_rireki[i] = new Rireki();
		}
		try (FileInputStream fis =  openFileInput(FILENAME)) {
			String buf;
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis) );
			buf = reader.readLine();
			// An empty file leaves gn_rireki_num unchanged after showing a message.
			if(buf==null){
				Toast.makeText(this, "履歴ファイルが存在しない",
				         Toast.LENGTH_LONG).show();
				return;
			}
			// A non-numeric version line throws NumberFormatException, caught by the last handler,
			// which clears the count.
			nTmp = Integer.parseInt(buf);
			if(nTmp != VERSION_RIREKI){
				Toast.makeText(this, "履歴ファイルのバージョンが違う",
				         Toast.LENGTH_LONG).show();
				return;
			}
			gn_rireki_num = 0;
			while( (buf = reader.readLine()) != null){
				if(gn_rireki_num >= gn_rirekimax){
			    	break;
				}
				Rireki cr = gc_rireki[gn_rireki_num];
				int index = 0;
				for(int j = 0; j<6; j++){
				    index = buf.indexOf(',');
				    if(index==-1) break;
				    String b = buf.substring(0, index);
				    buf  = buf.substring(index+1, buf.length());
				    switch(j){
				    case 0:
				    	cr.nDate = Integer.parseInt(b);
				    	break;
				    case 1:
				    	cr.nType = Integer.parseInt(b);
				    	break;
				    case 2:
				    	cr.nShiId = Integer.parseInt(b);
				    	break;
				    case 3:
				    	cr.sKeido = b;
				    	break;
				    case 4:
				    	cr.sIdo = b;
				    	// After the fifth comma the rest of the line is the flag, so it is parsed
				    	// here; a sixth comma would reach the default branch.
				    	cr.nFlg = Integer.parseInt(buf);
				    	break;
				    default:
						Toast("履歴ファイルがおかしい");
				    	break;
				    }
				}
				gn_rireki_num ++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			gn_rireki_num = 0;
			Toast("履歴ファイル読み込みに予期せぬエラーが発生したため、履歴が削除されました。");
			return;
		}

	}
	/**
	 * Writes the version line, then stored records, skipping the one with the current record's
	 * nShiId and those with nType -1, then the current record last; afterwards it rereads the file
	 * into memory.
	 */
	void WriteRireki() {
		try (FileOutputStream fos =  openFileOutput(FILENAME, MODE_PRIVATE)) {
			String buf;
			buf = VERSION_RIREKI + "\n";
			fos.write(buf.getBytes());

			Rireki cr;
			int nShiId = gc_cur_rireki.nShiId;
			int fMatch = -1;
			for(int i = 0; i < gn_rireki_num; i++){
				if(gc_rireki[i].nShiId == nShiId){
					fMatch = i;
					break;
				}
			}
			// When full, the oldest records are skipped; e.g. 20 stored with max 20 gives nStart
			// 1, so 19 old plus the current make 20, and with a duplicate nStart becomes 0 and the
			// duplicate is skipped instead.
			int nStart = 0;
			if(gn_rireki_num >= gn_rirekimax){
				nStart = gn_rireki_num - (gn_rirekimax-1);
				if(fMatch != -1) nStart--;
			}
			int nWriteNum = 0;
			for(int i = nStart; i<gn_rireki_num; i++){
				if(i == fMatch) continue; // 重複する
				cr = gc_rireki[i];
				if(cr.nType == -1) continue; // 天気チェックなし
				buf = cr.nDate   + "," +
				        cr.nType   + "," +
				        cr.nShiId  + "," +
				        cr.sKeido  + "," +
				        cr.sIdo    + "," +
				        cr.nFlg    + "\n";
				fos.write(buf.getBytes());
				nWriteNum++;
			}
			if(gn_rirekimax != 0){
			    // 最後の状態
			    cr = gc_cur_rireki;
			    if(cr.nType != -1){
			    	// This changes gc_cur_rireki itself, not only the written line.
			    	cr.nFlg = 0; // 未チェックで保存する
			        buf = cr.nDate   + "," +
			               cr.nType   + "," +
			               cr.nShiId  + "," +
			               cr.sKeido  + "," +
			               cr.sIdo    + "," +
			               cr.nFlg    + "\n";
			        fos.write(buf.getBytes());
					nWriteNum++;
			    }
			}
			sTmp = "履歴：" + nWriteNum + "件 保存しました。";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			Toast("履歴ファイル保存意に予期せぬエラーが発生しました。");
		}
		// Rereading brings gc_rireki and gn_rireki_num in line with what was just written.
		ReadRireki();
	}

	void Toast(String text) {
		Toast.makeText(this, text,
		         Toast.LENGTH_LONG).show();
	}

}
