/*
 * Binds the main control screen of the activity to a SharedPreferences store: every option, flag,
 * potentiometer value and function-button state is read straight from the preferences, and each
 * write goes through one shared editor followed by apply. The constructor fixes the initial icon
 * and clears the stored screen flags. onResume then reloads stored values, builds a new
 * ControlLeverInterface view and attaches all click, touch and seek bar listeners. Those listeners
 * write preferences first and then redraw views from the value read back. The three potentiometer
 * values live in fields between onResume and onPause, which saves them. Anything that reaches
 * controlLeverInterface needs onResume to have run first, because the lever view is created only
 * there.
 */
package net.cylavio.chip.pdu.robotrack.gui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import net.cylavio.chip.pdu.robotrack.Constants;
import net.cylavio.chip.pdu.robotrack.R;
import net.cylavio.chip.pdu.robotrack.accelerometer.AccelerometerController;
import net.cylavio.chip.pdu.robotrack.activities.DeviceListActivity;
import net.cylavio.chip.pdu.robotrack.activities.MainActivity;
import net.cylavio.chip.pdu.robotrack.activities.StartActivity;
import net.cylavio.chip.pdu.robotrack.adapters.SettingsAdapter;
import net.cylavio.chip.pdu.robotrack.bluetooth.BluetoothDemoService;
import net.cylavio.chip.pdu.robotrack.log.LogsManager;

public class MainActivityController {
	/**
	 * Request codes passed to startActivityForResult; the code that comes back with a result tells
	 * the device-list request apart from the enable-Bluetooth request.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 2;
	public static final int REQUEST_ENABLE_BLUETOOTH = 1;
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String TOAST = "toast";
	
	private static String buffer = "00:00:00:00:00:00";
	private boolean imageViewStarIsSelected = false;

	// Константы, обозначающие состояние подключения
	private static final int STATE_NONE = 0; // Ничего не делаем
	private static final int STATE_LISTEN = 1; // Ожидаем соединения
	private static final int STATE_CONNECTING = 2; // Инициируем соединение
	/**
	 * changeBTMainPageState and the star click compare mChatService.getState() against this value,
	 * so it has to match the numbering the service reports.
	 */
	private static final int STATE_CONNECTED = 3; // Подключены к удалённому устройству
	
	/**
	 * The editor is created once in the constructor and reused by every setter below, each of
	 * which calls apply right after its single put.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private BluetoothDemoService mChatService;
	private ControlLeverInterface controlLeverInterface;
	private AccelerometerController accelerometerController;
	private Activity activity;
	
	/**
	 * Working copies of the three seek bar values. onResume loads them from preferences, the seek
	 * bar listeners update them live, and only onPause writes them back, so a change is kept only
	 * once onPause runs.
	 */
	private int pot1;
	private int pot2;
	private int pot3;
	
	/**
	 * Returns the lever targets in the order X, Y, Z, W. It needs onResume to have created
	 * controlLeverInterface; before that the field is null.
	 */
	public float[] getCoordinates() {
		float[] coordinates = {controlLeverInterface.getTargetX(), controlLeverInterface.getTargetY(),
				controlLeverInterface.getTargetZ(), controlLeverInterface.getTargetW()};
		return coordinates;
	}
	
	/**
	 * Hands back whatever array the accelerometer controller currently holds, with no copying or
	 * scaling done here.
	 */
	public int[] getAccelerometerValues() {
		return accelerometerController.returnValues();
	}
	
	/**
	 * Keeps the activity, preferences and service for later use; all view lookups in this class go
	 * through this activity.
	 */
	public MainActivityController(MainActivity activity, SharedPreferences preferences, BluetoothDemoService mChatService) {
		this.activity = activity;
		this.preferences = preferences;
		this.mChatService = mChatService;
		editor = preferences.edit();
		
		// Starts with the settings icon, which matches a main screen that is not in settings mode.
		// The stored screen flags are cleared to match, as they outlive an exit from the settings.
		setIsSettingsScreen(false);
		setIsSettingsReturnToCenterScreen(false);
		activity.findViewById(R.id.imageViewSettingsCancel)
				.setBackgroundDrawable(
						activity.getResources().getDrawable(R.drawable.settings));
		
		// The accelerometer controller writes its readings into this text view, and the zero
		// button below asks it to take the current readings as the new zero point.
		TextView textViewAccelerometerData = (TextView) activity.findViewById(R.id.textViewAccelerometerData);
		accelerometerController = new AccelerometerController(activity, textViewAccelerometerData);
		activity.findViewById(R.id.buttonZeroAccelerometerData).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				accelerometerController.setZeroValues();
			}
		});
	}
	
	// Геттеры //////////////
	// Параметр фонового распознавания голосовых команд
	private boolean getBackgroundVoiceRecognition() {
		return preferences.getBoolean("backgroundVoiceRecognition", false);
	}
	
	// Параметр вибрации устройства
	private boolean getCanVibrate() {
		return preferences.getBoolean("canVibrate", true);		
	}
	
	// Параметр переключения на последнее устройство после загрузки приложения
	public boolean getConnectToTheLastDeviceAutomatically() {
		return preferences.getBoolean("connectToTheLastDeviceAutomatically", true);		
	}
	
	// Можно ли запускать таймер неактивности приложения
	public boolean getCanStartActivityTransitionTimer() {
		return preferences.getBoolean("canStartActivityTransitionTimer", false);		
	}
	
	// Состояние кнопки F1
	public boolean getF1() {
		return preferences.getBoolean("F1", false);
	}
	// Состояние кнопки F2
	public boolean getF2() {
		return preferences.getBoolean("F2", false);
	}
	// Состояние кнопки F3
	public boolean getF3() {
		return preferences.getBoolean("F3", false);
	}
	// Состояние кнопки F4
	public boolean getF4() {
		return preferences.getBoolean("F4", false);
	}
	// Состояние кнопки F5
	public boolean getF5() {
		return preferences.getBoolean("F5", false);
	}
	// Состояние кнопки F6
	public boolean getF6() {
		return preferences.getBoolean("F6", false);
	}
	
	/**
	 * Builds seven entries in a fixed order. Positions 0, 1 and 6 are always false, and positions
	 * 2 to 5 carry the stored voice, screen, auto-connect and vibration options, so any reader
	 * that indexes this list depends on that order.
	 */
	public ArrayList<Boolean> getSettingsIsChecked() {
	    ArrayList<Boolean> isChecked = new ArrayList<Boolean>();
	    isChecked.add(false);
	    isChecked.add(false);
	    isChecked.add(getBackgroundVoiceRecognition()); // Фоновое распознавание голосовых команд
	    isChecked.add(getKeepScreenOn()); // Держать включенным экран устройства
	    isChecked.add(getConnectToTheLastDeviceAutomatically()); // Автоматическое соединение с последним устройством
	    isChecked.add(getCanVibrate()); // Вибрация устройства
	    isChecked.add(false);
	    
	    return isChecked;
	}
	
	// Получить список избранных адресов устройств (разделены ";", пробелы и переводы строк пропускаются)
	public ArrayList<String> getMyFavoritesAddressesList() {		
        // Parses the stored string one character at a time. A value is added only when its ";" is
        // reached, so text after the last ";" is not added, and ";;" adds an empty string.
        // Example: "AA:01; BB:02;\n" gives ["AA:01", "BB:02"].
        String myFavoritesString = preferences.getString("myFavorites", "");
        ArrayList<String> myFavoritesList = new ArrayList<String>();
        
        // An empty or missing key yields an empty list, not a list holding one empty string.
        if(!myFavoritesString.equals("")) {
        	String value = "";
        	for(int i=0; i<myFavoritesString.length(); i++) {
        		String buf = myFavoritesString.substring(i, i+1);
                if(buf.equals(" ") || buf.equals("\n")) continue;
        		if(buf.equals(";")) {
        			myFavoritesList.add(value);
        			value = "";
        		}
        		else {        			
        			value += buf;
        		}
        	}
        }
		
		return myFavoritesList;
	}
	
	// Сохранить список избранных адресов, каждый адрес завершается ";"
	public void setMyFavoritesAddressesList(ArrayList<String> myFavoritesAddressesList) {
		// Writes each address followed by ";", the format the getter above parses. Example:
		// ["AA:01", "BB:02"] is stored as "AA:01;BB:02;", and an empty list is stored as "", which
		// reads back as an empty list.
		String valueString = "";
		for(int i=0; i<myFavoritesAddressesList.size(); i++) {			
			valueString += myFavoritesAddressesList.get(i) + ";";
		}
				
		editor.putString("myFavorites", valueString);
		editor.apply();
	}
	
	// Режим правой части: джойстик (true) или потенциометры (false)
	private boolean getRightControlLeverMode() {
		// Defaults to true, so on a first run the right side shows the joystick rather than the
		// potentiometers.
		return preferences.getBoolean("isControlLever", true);
	}
	private int getPot1() {
		// The potentiometers default to 0 until onPause has saved a value for them.
		return preferences.getInt("pot1", 0);
	}
	private int getPot2() {
		return preferences.getInt("pot2", 0);
	}
	private int getPot3() {
		return preferences.getInt("pot3", 0);
	}
	
	
	// Параметры держать включенным экран
	private boolean getKeepScreenOn() {
		return preferences.getBoolean("keepScreenOn", true);		
	}
	
	// Параметры возврата джойстиков в центр по осям
	private boolean getReturnToCenterX() {
		return preferences.getBoolean("returnToCenterX", true);		
	}
	private boolean getReturnToCenterY() {
		return preferences.getBoolean("returnToCenterY", true);		
	}
	private boolean getReturnToCenterZ() {
		return preferences.getBoolean("returnToCenterZ", true);		
	}
	private boolean getReturnToCenterW() {
		return preferences.getBoolean("returnToCenterW", true);		
	}
	
	// Находится ли экран настроек
	public boolean getIsSettingsScreen() {
		// Kept in preferences rather than in a field, so it outlives the activity; the constructor
		// and the back handlers reset it.
		return preferences.getBoolean("isSettingsScreen", false);		
	}
	
	// Находится ли экран настроек возврата в центр
	public boolean getIsSettingsReturnToCenterScreen() {
		return preferences.getBoolean("isSettingsReturnToCenterScreen", false);		
	}
	
	// Получить имя текущего целевого устройства
	public String getTargetDeviceName() {
		// Falls back to "Device Name" when no name is stored. changeBTMainPageState reads the same
		// key with its own, different default.
		return preferences.getString("targetDeviceName", "Device Name");		
	}
	
	// Получить адрес текущего целевого устройства
	public String getTargetDeviceAddress() {
		return preferences.getString("targetDeviceAddress", "Address");		
	}
	
	// Получить массив данных для основных настроек
	public ArrayList<String> getSettingsInfo() {
		
		// Each call copies the resource array into a fresh list, so a caller may change the result
		// without touching the resources.
		String[] settings_info = activity.getResources().getStringArray(R.array.settings_info);		
		ArrayList<String> info = new ArrayList<String>();
	    Collections.addAll(info, settings_info);	
		return info;
	}
	
	// Получить массив заголовков для основных настроек 
	public ArrayList<String> getSettingsTitles() {
		String[] settings_titles = activity.getResources().getStringArray(R.array.settings_titles);		
		ArrayList<String> titles = new ArrayList<String>();
	    Collections.addAll(titles, settings_titles);	
		
		return titles;
	}
	
	private boolean getToggleButtonLeft() {
		// Both toggle states default to true, which setToggleButtonImageRotation draws as the
		// unrotated image.
		return preferences.getBoolean("toggleButtonLeft", true);
	}
	
	private boolean getToggleButtonRight() {
		return preferences.getBoolean("toggleButtonRight", true);
	}
	
	
	
	// Сеттеры //////////////////////
	public void setBackgroundVoiceRecognition(boolean value) {
		editor.putBoolean("backgroundVoiceRecognition", value);
		editor.apply();
	}
	
    // Установка параметра вибрации
	public void setCanVibrate(boolean value) {
        editor.putBoolean("canVibrate", value);
        editor.apply();
        
        // Pushes the value read back from preferences into the current lever view. This throws if
        // called before onResume has created controlLeverInterface.
        controlLeverInterface.setCanVibrate(getCanVibrate());
    }
    
    // Установка параметра переключения на последнее устройство после загрузки приложения
    public void setConnectToTheLastDeviceAutomatically(boolean value) {
        editor.putBoolean("connectToTheLastDeviceAutomatically", value);
        editor.apply();
    }
    
    // Установка разрешения на запуск таймера неактивности приложения
    public void setCanStartActivityTransitionTimer(boolean value) {
        editor.putBoolean("canStartActivityTransitionTimer", value);
        editor.apply();
    }
    	
    // Режим правой части: джойстик (true) или потенциометры (false)
    public void setRightControlLeverMode(boolean isControlLever) {
    	editor.putBoolean("isControlLever", isControlLever);
        editor.apply();
    }
    private void setPot1(int pot) {
    	editor.putInt("pot1", pot);
        editor.apply();
    }
    private void setPot2(int pot) {
    	editor.putInt("pot2", pot);
        editor.apply();
    }
    private void setPot3(int pot) {
    	editor.putInt("pot3", pot);
        editor.apply();
    }
    
    // Установка состояния кнопки F1
    private void setF1(boolean value) {
        editor.putBoolean("F1", value);
        editor.apply();
    }
    // Установка состояния кнопки F2
    private void setF2(boolean value) {
        editor.putBoolean("F2", value);
        editor.apply();
    }
    // Установка состояния кнопки F3
    private void setF3(boolean value) {
        editor.putBoolean("F3", value);
        editor.apply();
    }
    // Установка состояния кнопки F4
    private void setF4(boolean value) {
        editor.putBoolean("F4", value);
        editor.apply();
    }
    // Установка состояния кнопки F5
    private void setF5(boolean value) {
        editor.putBoolean("F5", value);
        editor.apply();
    }
    // Установка состояния кнопки F6
    private void setF6(boolean value) {
        editor.putBoolean("F6", value);
        editor.apply();
    }
    
    // Установка параметра держать включенным экран
    public void setKeepScreenOn(boolean value) {
        editor.putBoolean("keepScreenOn", value);
        editor.apply();
        // Stores the option and applies it to the window at once. onResume calls this with the
        // stored value so the flag is set again on each return to the activity.
        if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
        	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    
    // Параметры возврата джойстиков в центр по осям
    private void setReturnToCenterX(boolean value) {
        editor.putBoolean("returnToCenterX", value);
        editor.apply();
    }
    
    private void setReturnToCenterY(boolean value) {
        editor.putBoolean("returnToCenterY", value);
        editor.apply();
    }
    
    private void setReturnToCenterZ(boolean value) {
        editor.putBoolean("returnToCenterZ", value);
        editor.apply();
    }
    
    private void setReturnToCenterW(boolean value) {
        editor.putBoolean("returnToCenterW", value);
        editor.apply();
    }
	
    // Находится ли экран настроек
    private void setIsSettingsScreen(boolean value) {
        // Together with setIsSettingsReturnToCenterScreen this records which of the three screens
        // is showing. Main is both false, settings is the first flag true, and the
        // return-to-center list is the second flag true.
        editor.putBoolean("isSettingsScreen", value);
        editor.apply();
    }
    
    // Находится ли экран настроек возврата в центр
    private void setIsSettingsReturnToCenterScreen(boolean value) {
    	editor.putBoolean("isSettingsReturnToCenterScreen", value);
        editor.apply();
    }
    
    
    // Установить имя текущего целевого устройства
    protected void setTargetDeviceName(String name) {
    	// The name and address are kept apart, so uploadConnectedDeviceAddressAndName must set
    	// both to keep them in step.
    	editor.putString("targetDeviceName", name);
        editor.apply();
    }
	
	 // Установить адрес текущего целевого устройства
    protected void setTargetDeviceAddress(String address) {
    	editor.putString("targetDeviceAddress", address);
        editor.apply();
    }
    
    // Функции, управляющие переключателями джойстиков
    private void setToggleButtonLeft(boolean value) {
    	 editor.putBoolean("toggleButtonLeft", value);
    	 editor.apply();
    }
    
    private void setToggleButtonRight(boolean value) {
    	editor.putBoolean("toggleButtonRight", value);
        editor.apply();
    }	
	
	
	public void startBTSettingsActivity() {
		// Открывает список Bluetooth-устройств с ожиданием результата
		LogsManager.write("MainActivityController",
			StartActivity.canUseLog(), "Start DeviceListActivity.class");
		Intent intentBTDevice = new Intent(activity, DeviceListActivity.class);
		// The result comes back to the activity under REQUEST_CONNECT_DEVICE.
		activity.startActivityForResult(intentBTDevice, REQUEST_CONNECT_DEVICE);
	}	

	
	public void turnBTOn() {
		// Does nothing when Bluetooth is already on. Otherwise the system enable dialog opens and
		// its answer returns under REQUEST_ENABLE_BLUETOOTH.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		//Если Блютуз выключен, спрашиваем, включить ли.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBluetooth, REQUEST_ENABLE_BLUETOOTH);
			LogsManager.write("MainActivityController",
					StartActivity.canUseLog(), "Show BT connection request window");
		}
	}	
	
	/**
	 * Redraws the device label on the main page: its colour comes from the service state and its
	 * text from the stored device name.
	 */
	public void changeBTMainPageState() {
		String btDeviceName;

        // The colour starts as "connected" and switches only when a service exists and its state
        // is not STATE_CONNECTED. With a null service the connected colour stays.
        int color = activity.getResources().getColor(R.color.titleConnectedColor);
        if (mChatService != null)
            if (mChatService.getState() != STATE_CONNECTED)
                color = activity.getResources().getColor(R.color.titleDisconnectedColor);

		((TextView) activity.findViewById(R.id.textViewTargetConnectedDevice)).setTextColor(color);
				
		// Reads the key directly with a default of "Новое устройство". When no name has been
		// stored, the label shows the connect-button string in its place.
		btDeviceName = preferences.getString("targetDeviceName", "Новое устройство");		
		
		if(btDeviceName.equals("Новое устройство")) {
			btDeviceName = activity.getResources().getString(R.string.button_connect_to_bt_device);
		}
		((TextView) activity.findViewById(R.id.textViewTargetConnectedDevice)).setText(btDeviceName);
	}
	
	
	// Действие при нажатии на кнопку назад в режиме настроек
	public void onBackPressedForSettingsScreen() {		
		// Carries out the same view changes as the "leave settings" branch of the settings icon
		// listener in onResume, and stores the flag as false so the next icon tap opens the
		// settings again.
		LogsManager.write("MainActivityController",
				StartActivity.canUseLog(), "OnBackPressed for settings screen");
		
		setIsSettingsScreen(false);
		activity.findViewById(R.id.imageViewSettingsCancel)
			.setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.settings));
		activity.findViewById(R.id.listViewSettings).setVisibility(View.GONE);
		activity.findViewById(R.id.frameLayoutToggleAndFunctionalButtons).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.linearLayoutMainContent).setVisibility(View.VISIBLE);
	}
	
	// Действие при нажатии на кнопку назад в режиме настройки возврата в центр
	public void onBackPressedForSettingsReturnToCenterScreen() {
		// Goes one level up from the return-to-center list to the main settings list, matching the
		// arrow-back listener set in onResume. Both flags change so the stored state names the
		// settings screen.
		LogsManager.write("MainActivityController",
				StartActivity.canUseLog(), "OnBackPressed for settings return to center screen");
		
		setIsSettingsScreen(true);
		setIsSettingsReturnToCenterScreen(false);
		activity.findViewById(R.id.layoutForArrowBack).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.listViewReturnToCenterSettings).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.textViewTitleSettingsScreen).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.frameLayoutHeader).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.listViewSettings).setVisibility(View.VISIBLE);		
	}
	
	// Действия при переключении приложения в фоновый режим
	public void onPause() {		
		// Saves the cached potentiometer fields, which the seek bar listeners changed without
		// writing to preferences, and lets the accelerometer controller use the same preferences.
		accelerometerController.onPause(preferences);
		setPot1(pot1);
		setPot2(pot2);
		setPot3(pot3);
	}
	
	// При закрытии приложения останавливаем работу акселерометра
	public void onDestroy() {
		// On destroy the only work done is stopping the accelerometer through stopAccelerometer.
		stopAccelerometer();
	}
	
	public void stopAccelerometer() {
		accelerometerController.onDestroy();
	}
	
	
	
	
	// Избранные устройства
	
	// Есть ли таргет-адрес в списке с избранными устройствами?
	private boolean canFindTargetAddressInFavoritesList() {
		// Parses the stored favorites again on each call and checks for an exact, case-sensitive
		// string match with the stored target address.
		ArrayList<String> myFavoriteAddresses= getMyFavoritesAddressesList();
		String myTargetAddress = getTargetDeviceAddress();
		
		for(int i=0; i<myFavoriteAddresses.size(); i++) {
			if(myFavoriteAddresses.get(i).equals(myTargetAddress)) {
				return true;
			}
		}
		return false;
	}
	
	// Отображение звезды в зависимости от наличия устройства в избранном
	public void activateOrDeactivateFavoriteStar() {
		// Shows the app star drawable when the target address is a favorite and the platform's
		// star_big_off otherwise; callers run it after any change to the list.
		ImageView imageView = (ImageView) activity.findViewById(R.id.imageViewStar);
		if(canFindTargetAddressInFavoritesList()) {
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.star));
		} else {
			imageView.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.star_big_off));
		}
	}
	 
	/**
	 * Swaps which of the two right-hand layouts is visible and tells the lever view the same mode.
	 * INVISIBLE keeps the hidden layout's space, so the layout does not shift.
	 */
	private void changeRightControlLeverVisibility(boolean isControlLever) {
		if(isControlLever) {
			activity.findViewById(R.id.rightSwitchLayout).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.frameLayoutForPotentiometers).setVisibility(View.INVISIBLE);
		} else {
			activity.findViewById(R.id.rightSwitchLayout).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.frameLayoutForPotentiometers).setVisibility(View.VISIBLE);
		}
		controlLeverInterface.changeControlLeverRightVisibility(isControlLever);
	}
	
	public int getPot1Value() { return pot1; }
	
	public int getPot2Value() { return pot2; }
	
	public int getPot3Value() { return pot3; }
	
	// Подготовка интерфейса и обработчиков при создании или возврате из фона
	public void onResume() {
		
		// Loads the saved potentiometer values into the fields before the labels and seek bars are
		// drawn from them.
		this.pot1 = getPot1();
		this.pot2 = getPot2();
		this.pot3 = getPot3();
		
		final TextView pot1Text = (TextView) activity.findViewById(R.id.pot_1_text);
		final TextView pot2Text = (TextView) activity.findViewById(R.id.pot_2_text);
		final TextView pot3Text = (TextView) activity.findViewById(R.id.pot_3_text);	
		pot1Text.setText("1: " + this.pot1);
		pot2Text.setText("2: " + this.pot2);
		pot3Text.setText("3: " + this.pot3);
		
		SeekBar pot1Seekbar = (SeekBar) activity.findViewById(R.id.pot_1_seekBar);
		SeekBar pot2Seekbar = (SeekBar) activity.findViewById(R.id.pot_2_seekBar);
		SeekBar pot3Seekbar = (SeekBar) activity.findViewById(R.id.pot_3_seekBar);
		// The progress is set before the listeners are attached, so these initial values do not
		// run the listener code.
		pot1Seekbar.setProgress(pot1);
		pot2Seekbar.setProgress(pot2);
		pot3Seekbar.setProgress(pot3);
		pot1Seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress change updates the field, user drag or not; the value reaches
				// preferences only in onPause.
				pot1 = progress;
				pot1Text.setText("1: " + pot1);								
			}
		});
		pot2Seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pot2 = progress;
				pot2Text.setText("2: " + pot2);				
			}
		});
		pot3Seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pot3 = progress;
				pot3Text.setText("3: " + pot3);				
			}
		});
		
		activity.findViewById(R.id.imageViewStar)
			.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View view) {
					// Works on a parsed copy of the list. Every branch ends by saving it and
					// redrawing the star, even when nothing was changed.
					ArrayList<String> myFavoriteAddresses = getMyFavoritesAddressesList();
					
					// When connected, a tap toggles the target address in or out of the favorites.
					// When not connected, a tap can only remove a favorite; otherwise it shows a
					// not-connected toast.
					if(mChatService.getState() == STATE_CONNECTED) {					
						if(!canFindTargetAddressInFavoritesList()) {
							myFavoriteAddresses.add(getTargetDeviceAddress());
							Toast.makeText(
								activity,
								"Устройство " + getTargetDeviceName() + " добавлено в список избранных",
								Toast.LENGTH_SHORT).show();
						} else {
							for(int i=0; i<myFavoriteAddresses.size(); i++) {
								if(myFavoriteAddresses.get(i).equals(getTargetDeviceAddress())) {
									myFavoriteAddresses.remove(i);									
								}
							}
							Toast.makeText(
								activity,
								"Устройство " + getTargetDeviceName() + " удалено из списка избранных",
								Toast.LENGTH_SHORT).show();
						}
					} else {
						if(canFindTargetAddressInFavoritesList()) {
							for(int i=0; i<myFavoriteAddresses.size(); i++) {
								if(myFavoriteAddresses.get(i).equals(getTargetDeviceAddress())) {
									myFavoriteAddresses.remove(i);									
								}
							}
						} else {
							Toast.makeText(activity,
									"Устройство не подключено", Toast.LENGTH_SHORT).show();
						}						
					}					
					setMyFavoritesAddressesList(myFavoriteAddresses);
					activateOrDeactivateFavoriteStar();
				}
			});
		
		// Lets the accelerometer controller restart with the same preferences it was given in
		// onPause.
		accelerometerController.onResume(preferences);	
		
		// Применить параметр удержания экрана включенным
				setKeepScreenOn(getKeepScreenOn());
				
				
				// Leaves the return-to-center list for the main settings list, the same steps as
				// onBackPressedForSettingsReturnToCenterScreen.
				activity.findViewById(R.id.layoutForArrowBack)
					.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							setIsSettingsScreen(true);
							setIsSettingsReturnToCenterScreen(false);
							activity.findViewById(R.id.layoutForArrowBack).setVisibility(View.INVISIBLE);
							activity.findViewById(R.id.listViewReturnToCenterSettings).setVisibility(View.INVISIBLE);
							activity.findViewById(R.id.textViewTitleSettingsScreen).setVisibility(View.INVISIBLE);
							activity.findViewById(R.id.frameLayoutHeader).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.listViewSettings).setVisibility(View.VISIBLE);
						}
					});
				
				// The label is redrawn on each resume, since the connection state or stored name
				// may have changed while the activity was paused.
				changeBTMainPageState();				
				
				FrameLayout frameLayoutForControlLevers = (FrameLayout) activity.findViewById(R.id.frameLayoutForControlLevers);
				// A new lever view replaces the last one in the frame on every onResume. Any call
				// that uses controlLeverInterface, such as setCanVibrate below, must come after
				// this line.
				frameLayoutForControlLevers.removeView(controlLeverInterface);
				// The new view is built before the listeners below are attached, because those
				// listeners capture the field and use whichever view it holds when they run.
				controlLeverInterface = new ControlLeverInterface(activity);
				frameLayoutForControlLevers.addView(controlLeverInterface);	
				
				// Stores the same vibration value again, but the useful effect is passing it to
				// the lever view just created.
				setCanVibrate(getCanVibrate());
				
				activity.findViewById(R.id.imageViewSettingsCancel)
					.setOnClickListener(new OnClickListener() {						
							@Override
							public void onClick(View v) {
								// The stored flag is flipped first and then read back to decide
								// the layout. Example: false becomes true, so the cancel icon and
								// the settings list show and the main content is hidden.
								setIsSettingsScreen(!getIsSettingsScreen());
								
								if(getIsSettingsScreen()) {
									activity.findViewById(R.id.imageViewSettingsCancel)
										.setBackgroundDrawable(
											activity.getResources().getDrawable(R.drawable.cancel));
									activity.findViewById(R.id.listViewSettings).setVisibility(View.VISIBLE);
									activity.findViewById(R.id.frameLayoutToggleAndFunctionalButtons).setVisibility(View.INVISIBLE);
									activity.findViewById(R.id.linearLayoutMainContent).setVisibility(View.INVISIBLE);
								} else {
									activity.findViewById(R.id.imageViewSettingsCancel)
										.setBackgroundDrawable(
											activity.getResources().getDrawable(R.drawable.settings));
									// Uses GONE, while the other hidden views use INVISIBLE, so
									// the settings list also gives up its space in the layout.
									activity.findViewById(R.id.listViewSettings).setVisibility(View.GONE);
									activity.findViewById(R.id.frameLayoutToggleAndFunctionalButtons).setVisibility(View.VISIBLE);
									activity.findViewById(R.id.linearLayoutMainContent).setVisibility(View.VISIBLE);
								}
							}
						});
				
				// Restores the stored right-side mode on the new lever view so it matches the
				// layouts.
				changeRightControlLeverVisibility( getRightControlLeverMode() );
				
				activity.findViewById(R.id.buttonChangeController).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						// Computes the opposite of the stored mode once and uses that one value
						// for both the store and the redraw.
						boolean isControlLeverMode = !getRightControlLeverMode();
						setRightControlLeverMode(isControlLeverMode);
						changeRightControlLeverVisibility(isControlLeverMode);
					}
				});
				
				// Hides only the switch button when Constants.hasPot is false. The stored mode is
				// still applied above.
				if (!Constants.hasPot) {
					activity.findViewById(R.id.buttonChangeController).setVisibility(View.GONE);
				}
				
				// Состояния кнопок F4-F6
				changeButtonStyle(activity.findViewById(R.id.buttonF4), getF4());
				// Only F4 to F6 are restyled here, because they hold their state between taps,
				// while F1 to F3 are redrawn by customOnTouch.
				changeButtonStyle(activity.findViewById(R.id.buttonF5), getF5());
				changeButtonStyle(activity.findViewById(R.id.buttonF6), getF6());
				
				// Redraws both toggle images from the stored states before the lever view receives
				// the same states.
				setToggleButtonImageRotation(
					activity.findViewById(R.id.toggleButtonLeft), getToggleButtonLeft());
				setToggleButtonImageRotation(
					activity.findViewById(R.id.toggleButtonRight), getToggleButtonRight());
				
				controlLeverInterface.setControlLeverLeftMode( getToggleButtonLeft() );
				controlLeverInterface.setControlLeverRightMode( getToggleButtonRight() );
				
				// Действия при нажатии на кнопку открытия окна с устройствами
				activity.findViewById(R.id.imageViewBluetoothShowDeviceList)
					.setOnClickListener(new OnClickListener() {	 
						@Override
						public void onClick(View v) {
							// Sets the timer flag before the device list opens, so the value is
							// already stored when the new activity starts.
							setCanStartActivityTransitionTimer(true);
							startBTSettingsActivity();
						}
					});
				
				// Действия при нажатии на имя устройства (то же самое, что и на кнопку)
				activity.findViewById(R.id.textViewTargetConnectedDevice)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setCanStartActivityTransitionTimer(true);
							startBTSettingsActivity();
						}
					});
				

				// Кнопки F1-F3 активны, пока удерживаются
				activity.findViewById(R.id.buttonF1).setOnTouchListener(new OnTouchListener() {		
					// Returning true consumes each event; on Android a view whose touch listener
					// does not consume ACTION_DOWN gets no ACTION_UP, which customOnTouch needs to
					// clear the state.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						customOnTouch(v, event);
						return true;
					}
				});
				activity.findViewById(R.id.buttonF2).setOnTouchListener(new OnTouchListener() {		
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						customOnTouch(v, event);
						return true;
					}
				});
				activity.findViewById(R.id.buttonF3).setOnTouchListener(new OnTouchListener() {		
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						customOnTouch(v, event);
						return true;
					}
				});

				
				// F4 to F6 latch: each tap flips the stored state and then restyles the button
				// from the value read back.
				activity.findViewById(R.id.buttonF4).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						setF4(!getF4());
						changeButtonStyle(activity.findViewById(R.id.buttonF4), getF4());
					}
				});
				activity.findViewById(R.id.buttonF5).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						setF5(!getF5());
						changeButtonStyle(activity.findViewById(R.id.buttonF5), getF5());
					}
				});
				activity.findViewById(R.id.buttonF6).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						setF6(!getF6());
						changeButtonStyle(activity.findViewById(R.id.buttonF6), getF6());
					}
				});
				
				// The toggle image and its surrounding layout share the same action, so a tap on
				// either flips the left mode, redraws the image and updates the lever view.
				activity.findViewById(R.id.toggleButtonLeft).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setToggleButtonLeft( !getToggleButtonLeft() );
						setToggleButtonImageRotation(
							activity.findViewById(R.id.toggleButtonLeft), getToggleButtonLeft());
						
						controlLeverInterface.setControlLeverLeftMode( getToggleButtonLeft() );
					}
				});
				// Same steps as the toggleButtonLeft listener, so both targets change the same
				// stored state.
				activity.findViewById(R.id.leftSwitchLayout).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setToggleButtonLeft( !getToggleButtonLeft() );
						setToggleButtonImageRotation(
							activity.findViewById(R.id.toggleButtonLeft), getToggleButtonLeft());
						
						controlLeverInterface.setControlLeverLeftMode( getToggleButtonLeft() );
					}
				});
				// Right-hand copy of the left toggle logic, using the right keys and the right
				// lever mode.
				activity.findViewById(R.id.toggleButtonRight).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setToggleButtonRight( !getToggleButtonRight() );
						setToggleButtonImageRotation(
							activity.findViewById(R.id.toggleButtonRight), getToggleButtonRight());
						
						controlLeverInterface.setControlLeverRightMode( getToggleButtonRight() );
					}
				});
				// Same steps as the toggleButtonRight listener above.
				activity.findViewById(R.id.rightSwitchLayout).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setToggleButtonRight( !getToggleButtonRight() );
						setToggleButtonImageRotation(
							activity.findViewById(R.id.toggleButtonRight), getToggleButtonRight());
						
						controlLeverInterface.setControlLeverRightMode( getToggleButtonRight() );
					}
				});	
				
				
				// Gives the new lever view the stored return-to-center setting for each of its
				// four axes.
				controlLeverInterface.setConnectedToX( getReturnToCenterX() );
				controlLeverInterface.setConnectedToY( getReturnToCenterY() );
				controlLeverInterface.setConnectedToZ( getReturnToCenterZ() );
				controlLeverInterface.setConnectedToW( getReturnToCenterW() );
				
				// The checkbox states are in X, Y, Z, W order, which is the order the click switch
				// below expects for positions 0 to 3.
				ArrayList<Boolean> canReturnToCenter = new ArrayList<Boolean>();
				canReturnToCenter.add( getReturnToCenterX() );
				canReturnToCenter.add( getReturnToCenterY() );
				canReturnToCenter.add( getReturnToCenterZ() );
				canReturnToCenter.add( getReturnToCenterW() );
				
				ArrayList<String> canReturnToCenterTitle = new ArrayList<String>();
				ArrayList<String> canReturnToCenterInfo = new ArrayList<String>();
				
				String[] returnToCenterTitle = activity.getResources().getStringArray(R.array.settings_return_to_center_title);
				String[] returnToCenterInfo = activity.getResources().getStringArray(R.array.settings_return_to_center_info);
				
				Collections.addAll(canReturnToCenterTitle, returnToCenterTitle);
				Collections.addAll(canReturnToCenterInfo, returnToCenterInfo);
				
				SettingsAdapter returnToCenterSettingsAdapter = new SettingsAdapter(activity, canReturnToCenterTitle, canReturnToCenterInfo, canReturnToCenter, false);
				ListView listViewReturnToCenterSettings = (ListView) activity.findViewById(R.id.listViewReturnToCenterSettings);
				listViewReturnToCenterSettings.setAdapter(returnToCenterSettingsAdapter); 
				listViewReturnToCenterSettings.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The row's checkbox is flipped first and then its new state is stored, so the
					// view and the preferences agree after the click. Positions beyond 3 change
					// only the checkbox.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxSetting);
					checkBox.setChecked(!checkBox.isChecked());	
					
					switch(position) {						
						case 0: {
							setReturnToCenterX(checkBox.isChecked());
							controlLeverInterface.setConnectedToX( getReturnToCenterX() );
						} break;
						case 1: {
							setReturnToCenterY(checkBox.isChecked());
							controlLeverInterface.setConnectedToY( getReturnToCenterY() );
						} break;
						case 2: {
							setReturnToCenterZ(checkBox.isChecked());
							controlLeverInterface.setConnectedToZ( getReturnToCenterZ() );
						} break;
						case 3: {
							setReturnToCenterW(checkBox.isChecked());
							controlLeverInterface.setConnectedToW( getReturnToCenterW() );
						} break;
					}
				}
			});
	}
	
	/**
	 * Moves from the main settings list to the return-to-center list, the reverse of the
	 * arrow-back listener. The header is hidden and the back arrow and title are shown.
	 */
	public void showReturnToCenterSettingsScreen() {
		setIsSettingsScreen(false);
		setIsSettingsReturnToCenterScreen(true);
		activity.findViewById(R.id.frameLayoutHeader).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.listViewSettings).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.layoutForArrowBack).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.listViewReturnToCenterSettings).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.textViewTitleSettingsScreen).setVisibility(View.VISIBLE);
	}
	
	// Изменение стиля для обычных и тумблерных кнопок 
	private void changeButtonStyle(View view, boolean state) {
		
		// A true state draws the button black and a false state grey; F1 to F6 all go through this
		// method.
		if(state) {
			view.setBackgroundDrawable(
				activity.getResources().getDrawable(R.drawable.black_button));
		} else {
			view.setBackgroundDrawable(
				activity.getResources().getDrawable(R.drawable.grey_button));
		}	
	}
	
	private void setToggleButtonImageRotation(View view, boolean toggleState) {
		   // The angle only picks the drawable: true gives 0 and the tb image, false gives 180 and
		   // the tb_reverce image. No view is rotated.
		   int rotationAngle = 180;
	    if(toggleState) rotationAngle=0;
	    
	    if(rotationAngle==0) {
	    	Drawable img = activity.getResources().getDrawable(R.drawable.tb);
	    	((ImageView) view).setImageDrawable(img);	    	
	    }
	    if(rotationAngle==180) {
	    	Drawable img = activity.getResources().getDrawable(R.drawable.tb_reverce);
	    	((ImageView) view).setImageDrawable(img);
	    }
		
     }
	
	// Действие если устройство подключено
	public void uploadConnectedDeviceAddressAndName(String address) {
		// Сохранить адрес подключенного устройства
		setTargetDeviceAddress(address);
		
		// Запросить имя устройства по адресу 
		BluetoothDevice mBluetoothDevice = 
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getTargetDeviceAddress());
		
		// The address is stored first and then read back to look up the device, so the stored name
		// always belongs to the stored address.
		setTargetDeviceName(mBluetoothDevice.getName());
	}	
	
	
	/**
	 * Makes F1 to F3 momentary: ACTION_DOWN stores true and ACTION_UP stores false, each followed
	 * by a restyle. Every other action changes nothing.
	 */
	private void customOnTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		    // The inner switch on the view id picks which key to set, so a view id other than F1
		    // to F3 is ignored.
		    case MotionEvent.ACTION_DOWN: {
		    	switch (v.getId()) {
			
		    		case R.id.buttonF1: {
		    			setF1 (true);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF1), getF1());
		    		} break;
				
		    		case R.id.buttonF2: {
		    			setF2 (true);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF2), getF2());
		    		} break;
				
		    		case R.id.buttonF3: {
		    			setF3 (true);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF3), getF3());
		    		} break;
		    	}
			
		    } break;
		
		    case MotionEvent.ACTION_UP: {
		    	switch (v.getId()) {
			
		    		case R.id.buttonF1: {
		    			setF1 (false);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF1), getF1());
		    		} break;
				
		    		case R.id.buttonF2: {
		    			setF2 (false);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF2), getF2());
		    		} break;
				
		    		case R.id.buttonF3: {
		    			setF3 (false);
		    			changeButtonStyle(activity.findViewById(R.id.buttonF3), getF3());
		    		} break;
		    	}
			
		    } break;
		
		}
	}
}
