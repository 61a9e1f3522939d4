package net.cylavio.chip.pdu.robotrack.accelerometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import net.cylavio.chip.pdu.robotrack.activities.StartActivity;
import net.cylavio.chip.pdu.robotrack.log.LogsManager;

/**
 * Turns the gravity direction into three angles relative to a calibrated zero, pins an axis at
 * full turn once it saturates, and shows the values scaled to -100..100.
 */
public class AccelerometerController implements SensorEventListener{

	private Context context;
	private SensorManager sensorManager;
	private TextView textView;
	
	private boolean D = false;
	private boolean isRunning = false;	//if accelerometer is running
	float[] g;
	private int[] zeroValues, resultValues, oldResultValues, intNormalizedValues, accelerometerValues;

	
	private int[] positiveValueBeforeChanging = new int[3];
	private int[] negativeValueBeforeChanging = new int[3];	
	
	/**
	 * Static, so each new controller reassigns it for all instances. The value 87 is the angle
	 * offset that maps to full scale in the normalization below.
	 */
	private static int[] constantShift;	//constant offset
	
	private boolean canSavePositiveX = false;
	private boolean canSavePositiveY = false;
	private boolean canSaveNegativeX = false;
	private boolean canSaveNegativeY = false;
	boolean canChangeY = true;	//if can change values of the Y axis (need for turn)
	boolean canChangeX = true;	//if can change values of the X axis (need for turn)
	
	
	public AccelerometerController(Context context, TextView textView){
		this.context = context;
		this.textView = textView;
		zeroValues = new int[3];
		resultValues = new int[3];
		oldResultValues = new int[3];
		intNormalizedValues = new int[3];
		accelerometerValues = new int[3];
		constantShift = new int[3];
		constantShift[0] = 87;
		constantShift[1] = 87;
		constantShift[2] = -87;
		// g starts all zero and acos(0) is 90 degrees, so the first call computes angles 90, 89,
		// -86 and displays 100, 100, -98 after clamping.
		g = new float[3];
		calculateValuesAndShow();	//those actions for initialisation
	}
	
	public boolean getState(){
		return isRunning;
	}
	
	public void setState(boolean state){
		isRunning = state;
	}
	
	public void turnOnIfStopped(){
		if(!isRunning){
			isRunning = true;
			LogsManager.write("AccelerometerController", StartActivity.canUseLog(), "Accelerometer was turned ON");
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	/**
	 * Returns the live array, which later sensor events overwrite in place.
	 */
	public int[] returnValues(){
		return intNormalizedValues;
	}
	
	/**
	 * Takes the current X and Y angles as the new zero. Z keeps its previous zero.
	 */
	public void setZeroValues(){
		for(int i = 0; i < zeroValues.length; i++){
			if(i != 2)//if Z axis then skip setting zero values
				zeroValues[i] = accelerometerValues[i];
		}
		calculateValuesAndShow();
	}
    /**
     * Registers the sensor, then loads the saved zeros, with defaults 87, 87, -87.
     */
    public void onResume(SharedPreferences preferences){
        turnOnIfStopped();
        zeroValues[0] = preferences.getInt("zeroValues0", constantShift[0]);
        zeroValues[1] = preferences.getInt("zeroValues1", constantShift[1]);
        zeroValues[2] = preferences.getInt("zeroValues2", constantShift[2]);
        
        
        calculateValuesAndShow();
        // The display shows 0, 0, -100 until the next sensor event, whatever the values just
        // computed.
        intNormalizedValues[0] = 0;
        intNormalizedValues[1] = 0;
        intNormalizedValues[2] = -100;
        textView.setText(String.format("AX = %4d\nAY = %4d\nAZ = %4d", intNormalizedValues[0], intNormalizedValues[1], intNormalizedValues[2]));
    }

    public void onPause(SharedPreferences preferences){
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("zeroValues0", zeroValues[0]);
    	editor.putInt("zeroValues1", zeroValues[1]);
    	editor.putInt("zeroValues2", zeroValues[2]);
        // apply() writes in the background. The keys must match those read in onResume.
        editor.apply();
    }
    
    /**
     * sensorManager is assigned only in turnOnIfStopped, so that must have run first.
     */
    public void onDestroy(){
		isRunning = false;
		sensorManager.unregisterListener(this);
		LogsManager.write("AccelerometerController", StartActivity.canUseLog(), "Accelerometer was unregistered");
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
    		// Cloned so the normalization below leaves the event's array unchanged.
    		g = sensorEvent.values.clone();
    		// Dividing by the length makes each component a cosine in [-1, 1], as acos requires.
    		double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
    		
    		//normalize the accelerometer vector
    		g[0] = (float)(g[0] / norm_Of_g);
    		g[1] = (float)(g[1] / norm_Of_g);
    		g[2] = (float)(g[2] / norm_Of_g);
    		calculateValuesAndShow();
    	}
	}
	private void calculateValuesAndShow(){
		// Angles are in degrees. For example, g = (0, 0, 1) gives X = 90, Y = 179 - 90 = 89 and Z
		// = -(176 - 0) = -176.
		accelerometerValues[0] = (int)Math.round(Math.toDegrees(Math.acos(g[1])));
		accelerometerValues[1] = 179-(int)Math.round(Math.toDegrees(Math.acos(g[0])));
		accelerometerValues[2] = -(176-(int) Math.round(Math.toDegrees(Math.acos(g[2]))));
		
		for(int i = 0; i < 3; i++)	//needed for Stop at turn
			resultValues[i] = accelerometerValues[i] - zeroValues[i];
		
		// While canChangeY is false, resultValues[1] is pinned at ±100 raw units, and 100 * 100 /
		// 87 clamps to 100. && binds tighter than ||, so each test reads (A && B) || (C && D).
		if(canChangeY){
			//if rotate and oldResultValues[1] is lower than
			//maximal value
			if(resultValues[2] > 0){
				//checking values
				if((zeroValues[1]<constantShift[1]) && (resultValues[1]<(constantShift[1] - Math.abs(zeroValues[1]))) ||//moving left
						(zeroValues[1]>constantShift[1]) && // right
								(accelerometerValues[1] > (179 - constantShift[1])) ){
					// The flag is already true here. This branch only keeps the latch check below
					// from running.
					canChangeY = true;
				//if we reach maximal value of left or right turn
				} else if((resultValues[1] > (constantShift[1] - 5) ) ||
						  (resultValues[1] < (-constantShift[1] + 5 ))){	//dead zone +5
					canChangeY = false;	//STP AT TURN!!!
					oldResultValues[1] = resultValues[1];	//save value
					if(oldResultValues[1] > 0)  oldResultValues[1] = 100;
					if(oldResultValues[1] < 0)  oldResultValues[1] = -100;
				}
			}
		}else{
			//move to forward without rotation (or rotating little)
			if(resultValues[2] <= 0 ||
				resultValues[2] > 0 && 
					((accelerometerValues[1] < zeroValues[1]) && (zeroValues[1] < constantShift[1])) ||
				resultValues[2] > 0 && 
					((accelerometerValues[1] < (90 - zeroValues[1])) && (zeroValues[1] < (constantShift[1]/2)) ) ||
				resultValues[2] > 0 && 
					(zeroValues[1] > constantShift[1]) && //right turn
						(accelerometerValues[1] > ((180 - 1 )- (zeroValues[1] - constantShift[1])) )
			){	//if we are moving to input of rotation than free right rotation
						//it means we will come out from saturation and move to center
				canChangeY = true;
			}
		}
		
		if(!canChangeY){
			resultValues[1] = oldResultValues[1];
		}
		
		// Same latch logic as for Y, applied to the X axis.
		if(canChangeX){
			//if rotate and oldResultValues[0] is lower than
			//maximal value
			if(resultValues[2] > 0){
				//checking values
				if((zeroValues[0]<constantShift[0]) && (resultValues[0]<(constantShift[0] - Math.abs(zeroValues[0]))) ||//moving left
						(zeroValues[0]>constantShift[0]) && // right
								(accelerometerValues[0] > (179 - constantShift[0])) ){
					canChangeX = true;
				//if we reach maximal value of left or right turn
				} else if((resultValues[0] > (constantShift[0] - 5) ) ||
						  (resultValues[0] < (-constantShift[0] + 5 ))){	//dead zone +5
					canChangeX = false;	//STP AT TURN!!!)
					oldResultValues[0] = resultValues[0];	//save value
					if(oldResultValues[0] > 0)  oldResultValues[0] = 100;
					if(oldResultValues[0] < 0)  oldResultValues[0] = -100;
				}
			}
		}else{
			//move to forward without rotation (or rotating little)
			if(resultValues[2] <= 0 ||
				resultValues[2] > 0 && 
					((accelerometerValues[0] < zeroValues[0]) && (zeroValues[0] < constantShift[0])) ||
				resultValues[2] > 0 && 
					((accelerometerValues[0] < (90 - zeroValues[0])) && (zeroValues[0] < (constantShift[0]/2)) ) ||
				resultValues[2] > 0 && 
					(zeroValues[0] > constantShift[0]) && //right turn
						(accelerometerValues[0] > ((180 - 1 )- (zeroValues[0] - constantShift[0])) )
			){	//if we are moving to input of rotation than free right rotation
						//it means we will come out from saturation and move to center
				canChangeX = true;
			}
		}
		
		if(!canChangeX){
			resultValues[0] = oldResultValues[0];
		}
		
		//Stop at turn!!!
		if(canChangeX){
			// While the Z offset is at least 0, X is frozen at its value from the first such frame
			// and then moves only with Z. A frozen 20 and a Z of 15 give 35 on this side and 5 on
			// the left side. A negative Z clears the frozen value.
			if(zeroValues[0] - constantShift[0] >= 0){	//right turn
				if(resultValues[2] >= 0){
					if(!canSavePositiveX){
						positiveValueBeforeChanging[0] = resultValues[0];
						canSavePositiveX = true;
					}
					if(canSavePositiveX){
						resultValues[0] = positiveValueBeforeChanging[0] + resultValues[2];
					}
				}else{
					canSavePositiveX = false;
				}
			}else{	//left turn
				if(resultValues[2] >= 0){
					if(!canSaveNegativeX){
						negativeValueBeforeChanging[0] = resultValues[0];
						canSaveNegativeX = true;
					}
					if(canSaveNegativeX){
						resultValues[0] = negativeValueBeforeChanging[0] - resultValues[2];
					}
				}else{
					canSaveNegativeX = false;
				}
			}
		}
								
			// Same freezing for Y, with the Y zero picking the side. It is skipped while Y is
			// latched.
			if(canChangeY){
				if(zeroValues[1] - constantShift[1] >= 0){	//right turn
					if(resultValues[2] >= 0){
						if(!canSavePositiveY){
							positiveValueBeforeChanging[1] = resultValues[1];
							canSavePositiveY = true;
						}
						if(canSavePositiveY){
							resultValues[1] = positiveValueBeforeChanging[1] + resultValues[2];
						}
					}else{
						canSavePositiveY = false;
					}
				}else{	//left turn
					if(resultValues[2] >= 0){
						if(!canSaveNegativeY){
							negativeValueBeforeChanging[1] = resultValues[1];
							canSaveNegativeY = true;
						}
						if(canSaveNegativeY){
							resultValues[1] = negativeValueBeforeChanging[1] - resultValues[2];
						}
					}else{
						canSaveNegativeY = false;
					}
				}
			}
			
		for(int i = 0; i < 3; i++){
			// Float scaling truncates toward zero before clamping. Raw 43 gives 49.4, so 49. Raw
			// 90 gives 103, which is clamped to 100. Z divides by |-87|.
			intNormalizedValues[i] = (int)(resultValues[i] * 100.0f / Math.abs(constantShift[i]));
			if(intNormalizedValues[i] > 100)  intNormalizedValues[i] = 100;
			if(intNormalizedValues[i] < -100)  intNormalizedValues[i] = -100;
		}
		textView.setText(String.format("AX = %4d\nAY = %4d\nAZ = %4d", intNormalizedValues[0], intNormalizedValues[1], intNormalizedValues[2]));
	}
}
