/*
 * Modal form that asks for a unit name. showModal blocks, pumping frames, until onEvent sets
 * finished from the confirm or cancel button, then returns the accepted name or null. On confirm,
 * the name's width is counted in half-width units against maxLength and checked for forbidden
 * characters and emptiness. Each failure shows a message box and keeps the dialog open.
 */
package dialog;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.ViewHost;
import ralrarex.android.util.Lang;
import ralrarex.android.util.TextFormat;
import ralrarex.android.widget.Button;
import ralrarex.android.widget.Component;
import ralrarex.android.widget.Form;
import ralrarex.android.widget.Label;
import ralrarex.android.widget.TextField;

public final class NameInputDialog extends Form 
{
	private ViewHost screen;
	
	/** 初期の名前 */
	private String defaultName;
	
	/** 入力された名前 */
	private String result;
	
	/** 入力が完了したか */
	private boolean finished;
	
	/** 名前の最大長 */
	private int maxLength; 
	
	private Label unitLabel;
	private TextField nameField;
	private Button confirmButton;
	private Button cancelButton;
	private String originalName;

	public NameInputDialog()
	{
		
	}

	public NameInputDialog(String unitName, String initialName, int maxChar) {
		defaultName = initialName;
		maxLength = maxChar;
		
		unitLabel = new Label(unitName);
		nameField = new TextField(initialName);
		confirmButton = new Button("决定");
		cancelButton = new Button("取消");
		
		//原始名字，与输入框中的名字进行比较
		originalName = nameField.text;
		
		add(unitLabel);
		add(nameField);
		add(confirmButton);
		add(cancelButton);
	}

	/**
	 * Runs on the caller's thread and returns only once finished is set. The first loop waits in
	 * 100 ms steps until flag 0x100000 of the host clears.
	 */
	public final String showModal(ViewHost host) {
		//等待该状态位清除
		while ((host.getFlags() & 0x100000) != 0) 
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		screen = host;
		finished = false;
		
		while (!finished) 
		{
			super.processFrame();
			//每次循环等待一帧
			IApplication.waitFrames(1);
		}

		return result;
	}

	@Override
	public final void onEvent(Component component, int event) 
	{
		if (event == 1) 
		{
			if (component == confirmButton) 
			{				
				String name = nameField.text.replace('\n', ' ');
				int cnt = 0;
				
				for (int i = 0; i < name.length(); i++) 
				{
					char c = name.charAt(i);
					// Printable ASCII and the half-width range above 0xff60 count 1, anything else
					// counts 2; e.g. "ab" plus one CJK character gives 4.
					boolean hankaku = (((c < 0x7f) && (c >= 0x20)) || ((c > 0xff60) && (c <= 0xff9f)));
					if (hankaku) cnt++;
					else cnt += 2;
				}
				
				int res = 0;
				
				// Later checks overwrite res, so forbidden characters outrank the length error and
				// an empty name outranks both.
				if (cnt > maxLength) {
					res = 1;
				}
				//包含禁止使用的字符
				if((name.indexOf("/") >= 0)||(name.indexOf("|") >= 0)||(name.indexOf("<") >= 0)	||(name.indexOf(">") >= 0))
				{
					res = 2;
				}
				if (name.length() == 0) 
				{
					res = 3;
				}

				if (res == 0) 
				{
					//成功
					result = name;
					
					// An unchanged name returns initialName as given; an edited one gets a
					// trailing backspace character appended.
					if (result.equals(originalName)) 
					{
						result = defaultName;//名字是默认的，那么返回的时候名字不带退格
					} else 
					{
						result += "\b";
					}
					
					finished = true;
					
				} else if (res == 1) 
				{
					//超出长度
					
					int last = maxLength; 
					
					// With double-width text the limit is shown in full-width characters, so
					// maxLength 10 appears as 5.
					if (Lang.isDoubleWidth()) last /= 2;
					
					MessageBox dialog = new MessageBox(1, "信息");
					String msg = "请在全角<0>文字以内";
					
					msg = Lang.get(msg);
					msg = TextFormat.format(msg, String.valueOf(last));
					dialog.setMessage(msg);
					dialog.show();
					
				} else if (res == 2) 
				{
					MessageBox dialog = new MessageBox(1, "信息");
					dialog.setMessage("由于系统原因 / | < > \\ 无法使用");
					dialog.show();
					
				} else if (res == 3) 
				{
					MessageBox dialog = new MessageBox(1, "信息");
					dialog.setMessage("请输入名字");
					dialog.show();
				}
				
			} else 
			{
				// Any other component sending event 1 ends the dialog with null.
				result = null;
				finished = true;
			}
		}
	}
}
