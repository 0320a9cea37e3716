/*
 * Shows a dialog with a seek bar for picking a page, labels for the chosen and last page, and OK
 * and Cancel buttons. Pages are zero-based inside and shown one-based. Only OK reports the chosen
 * index to the listener.
 */
package com.apps.webreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.webreader.R;

public class PageSeekDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private SeekBar _pageseek;
	private TextView _curPos;
	private TextView _maxPos;
	private int _curPage;
	private int _maxPage;
	private Button _ok;
	private Button _cancel;
	
	public interface OnPageChangedListener {
		public void pageChanged(int pageNum);
	}

	private OnPageChangedListener _listener;

	public PageSeekDialog(Context context, OnPageChangedListener listener, int curPage, int maxPage) {
		super(context);
		this._listener = listener;
		this._curPage = curPage;
		// maxPage is a page count, stored as the last zero-based index: 10 pages give a seek bar
		// range of 0 to 9.
		this._maxPage = maxPage - 1;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_seeker_dialog);
        setTitle("Select Page:");

        this._pageseek = (SeekBar) this.findViewById(R.id.pageseek);
        this._curPos = (TextView) this.findViewById(R.id.curpos);
        this._maxPos = (TextView) this.findViewById(R.id.maxpos);
        // The range is set before the progress so the starting page is not cut off by the seek
        // bar's default maximum.
        this._pageseek.setMax(this._maxPage);
        this._pageseek.setProgress(this._curPage);
        this._pageseek.setOnSeekBarChangeListener(this);
        
        this._ok = (Button) this.findViewById(R.id.ok);
        this._cancel = (Button) this.findViewById(R.id.cancel);
        this._ok.setOnClickListener(this);
        this._cancel.setOnClickListener(this);

        // Without this, back or an outside touch could close the dialog; this way only the two
        // buttons close it.
        this.setCancelable(false);
        
        // For curPage 0 of 10 pages the labels read 1 and 10.
        this._curPos.setText(Integer.toString(this._curPage + 1));
        this._maxPos.setText(Integer.toString(this._maxPage + 1));
    }

	/**
	 * Keeps the label in step whether the user or code moves the bar, adding 1 for display.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this._curPos.setText(Integer.toString(progress + 1));
	}

	/**
	 * Empty, but required by SeekBar.OnSeekBarChangeListener.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ok:
			// The listener receives the zero-based index, not the number shown on screen.
			this._listener.pageChanged(this._pageseek.getProgress());
			dismiss();
			break;
		case R.id.cancel:
			dismiss();
			break;
		}
	}
}
