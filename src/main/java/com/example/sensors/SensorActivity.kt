package com.example.sensors

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.util.CircularArray
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.example.sensors.services.AccelerometerService
import com.example.sensors.services.BarometerService
import com.example.sensors.services.GravityService
import com.example.sensors.services.GyroscopeService
import com.example.sensors.services.HygrometerService
import com.example.sensors.services.LightService
import com.example.sensors.services.MagnetometerService
import com.example.sensors.services.ProximityService
import com.example.sensors.services.RotationVectorService
import com.example.sensors.services.TemperatureService
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_sensor.*

/**
 * This activity shows data gathered by one sensor.
 * the user can chose to log such sensor.
 */
class SensorActivity : AppCompatActivity(), SensorEventListener {

    /**
     * [sensorManager] - Manager to handle all sensors.
     * [sensor] - Sensor being gathered. Only one sensor can be on.
     * [writeToFile] - True if the app is writing to a file.
     * [myOutWriter] - File writter
     * [fOut] - Stream of bytes.
     * [sensorId] - The ID of the sensor used.
     * [sensorName] - The sensor verbose named.
     * [x, y, z] - CircularArray to average the sensor values.
     * [circularArrayCounter] - It is used to avoid having the
     * big array.
     * [MAXSIZE] - It limits the amout of values to average.
     * [filename] - Verbose and unique named of data file.
     * [file] - Internal memory file. It contais all data read from the
     * sensor.
     */
    private var circularArrayCounter: Int = 0
    private lateinit var sensorManager: SensorManager
    private var sensor: Sensor? = null
    var writeToFile = false
    lateinit var myOutWriter: OutputStreamWriter
    lateinit var fOut: FileOutputStream
    private var sensorId: Int = 0
    var sensorName = ""
    var x: CircularArray<Float> = CircularArray()
    var y: CircularArray<Float> = CircularArray()
    var z: CircularArray<Float> = CircularArray()
    val MAXSIZE = 50
    var filename = ""
    lateinit var file: File
    private var pause :Boolean = false

    lateinit var mAdView: AdView
    var temperatureSetting : String = "Celsius"

    /**
     * Call setTitle changing the title of this activity.
     * textViewsDefaultValues(oneValue)
     * it depends on the sensor, to set up the textviews needed to show its data.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor)
        val actionbar : ActionBar? = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        sensorId = intent.getIntExtra(SENSOR_ID, 0)
        // !! throws if SENSORS_TO_USE has no entry for the id. A missing extra defaults to 0.
        sensorName = SENSORS_TO_USE[sensorId]!!
        title = sensorName
        // Any stored value other than "Fahrenheit" is treated as Celsius, both for the unit label
        // and the readings.
        this.temperatureSetting = PreferenceManager.getDefaultSharedPreferences(this).getString(TEMPERATURE_PREFERENCE, "Celsius")


        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager

        // The handled ids are the Sensor.TYPE_* constants of the ten sensors. logInBackground,
        // checkRunningAlarm, cancelAlarm and checkIfAlarmIsRunning switch on the same ids, and
        // turnOffAlarms lists the same services. Adding a sensor means updating all of them.
        when (sensorId) {
            // Magnetometer
            Sensor.TYPE_MAGNETIC_FIELD -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
                // Three-value units end with a line break and one-value units do not.
                unitView.text = String.format("%s\n", "μT")
                textViewsDefaultValues(false)
            }
            // Gyroscope
            Sensor.TYPE_GYROSCOPE -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                unitView.text = String.format("%s\n", "rad/s")
                textViewsDefaultValues(false)
            }
            // Light
            Sensor.TYPE_LIGHT -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
                unitView.text = String.format("%s", "lx")
                textViewsDefaultValues(true)
            }
            // Barometer
            Sensor.TYPE_PRESSURE -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
                unitView.text = String.format("%s", "hPa")
                textViewsDefaultValues(true)
            }
            // Proximity
            Sensor.TYPE_PROXIMITY -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                unitView.text = String.format("%s", "cm")
                textViewsDefaultValues(true)
            }
            // Gravity
            Sensor.TYPE_GRAVITY -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
                // The two-argument Html.fromHtml exists only from API 24. The <sup> tag renders
                // the squared unit.
                unitView.setText(Html.fromHtml("m/s<sup>2</sup><br>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                textViewsDefaultValues(false)
            }
            // Accelerometer
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
                unitView.setText(Html.fromHtml("m/s<sup>2</sup><br>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                textViewsDefaultValues(false)
            }
            // RotationVector
            Sensor.TYPE_ROTATION_VECTOR -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                // Rotation vector values have no unit, so only the line break is kept.
                unitView.text = String.format("%s\n", "")
                textViewsDefaultValues(false)
            }
            // Hygrometer
            Sensor.TYPE_RELATIVE_HUMIDITY -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY)
                unitView.text = String.format("%s", "%")
                textViewsDefaultValues(true)
            }
            // Temperature
            Sensor.TYPE_AMBIENT_TEMPERATURE -> {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
                var tempCurrentValues : String = String.format("%s", "\u00B0C") // Degrees symbol
                if (temperatureSetting == "Fahrenheit") {
                    tempCurrentValues = String.format("%s", "\u00B0F")
                }

                unitView.text = tempCurrentValues
                textViewsDefaultValues(true)
            }
            // Invalid Sensor
            else -> {
                val builder = AlertDialog.Builder(this)
                // The activity stays open after this dialog with sensor left null, so no readings
                // arrive.
                builder.setMessage(String.format("Invalid Sensor Error: %s", sensorId))
                        .setPositiveButton("ok") { _, _ ->
                        }
                builder.create()
                builder.show()
            }
        }

        // if the sensor is running in the backgound
        // the textview will te us as well
        if (checkRunningAlarm()) {
            val backgroundLoggingView = findViewById<TextView>(R.id.backgroundLoggingView)
            backgroundLoggingView.text = getString(R.string.running_in_background)
        }
        prepareAds()
    }

    private fun prepareAds() {
        // For premium users this returns before mAdView is assigned, so mAdView must not be read
        // on that path.
        if (isPremiumStatus == IsPremium.PREMIUM) {
            findViewById<RelativeLayout>(R.id.ad_holder).setVisibility(View.GONE)
            findViewById<RelativeLayout>(R.id.ad_holder).setEnabled(false)
            return
        }
        mAdView = findViewById(R.id.sensorAdView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object: AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // If it fails then just hide the layout
                findViewById<RelativeLayout>(R.id.ad_holder).setVisibility(View.GONE)
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
            }

            override fun onAdClicked() {
            }
        }
    }

    /**
     * @param oneValue - True if the sensor gives one value, false if it gives three.
     * vectorView, meanView and statsVectorView are initialized for one or three values.
     * lbValues is modified as well.
     */
    fun textViewsDefaultValues(oneValue: Boolean) {
        val xLabel = "x: "
        val yLabel = "y: "
        val zLabel = "z: "

        val twoDecimalFormat = "%.2f"
        // This means three values with two decimals each, one per line, matching the x, y and z
        // labels.
        val threeDecimalFormat = "%.2f\n%.2f\n%.2f"

        // One sensor
        if (oneValue) {
            sensorOneValue.text = String.format(twoDecimalFormat, 0.0f)
            vectorView.text = xLabel
            meanView.text = String.format(twoDecimalFormat, 0.0f)
            statsVectorView.text = xLabel
            lbValues.text = "Sensor Current Value"
        } else {
            sensorOneValue.text = String.format(threeDecimalFormat, 0.0f, 0.0f, 0.0f)
            vectorView.text = xLabel +  "\n" + yLabel +  "\n" + zLabel
            meanView.text = String.format(threeDecimalFormat,  0.0f, 0.0f, 0.0f)
            statsVectorView.text = xLabel +  "\n" + yLabel +  "\n" + zLabel
            lbValues.text = "Sensor Current Values"
        }
    }

    /**
     * Update the values of the sensorr and write them into a file.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // While paused, events are dropped entirely, so the display, the running means and the log
        // file all receive no samples.
        if (pause) return
        // A null event gives a null type, which matches no branch, so the branches below only run
        // on a non-null event.
        val sensorType : Int? = event?.sensor?.type
        when (sensorType) {
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR -> threeValuesSensor(event)
            Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_RELATIVE_HUMIDITY -> oneValueSensor(event.values[0])
            Sensor.TYPE_AMBIENT_TEMPERATURE -> {
                var tempValue : Float = event.values[0]
                if (temperatureSetting == "Fahrenheit") {
                    // This converts Celsius to Fahrenheit, for example 25 °C gives 9 * 25 / 5 + 32
                    // = 77 °F. The converted value is both displayed and written to the log file.
                    tempValue = ((9 * event.values[0]) / 5) + 32
                }
                oneValueSensor(tempValue)
            }
        }
    }

    /**
     * The app starts listening for sensorManager events
     * from the sensor used.
     */
    override fun onResume() {
        super.onResume()
        // sensor is null when the device has no sensor of the requested type or the id fell to the
        // invalid branch.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * It stops listenting for sensorManager events
     * while the user is not using the app.
     */
    override fun onPause() {
        super.onPause()
        // This unregisters this listener from every sensor, not just the current one.
        sensorManager.unregisterListener(this)
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Stop logging when the app is in the background.
     * if not logging this function has no effect.
     */
    override fun onStop() {
        super.onStop()
        // myOutWriter and fOut are lateinit and only assigned by logInForeground, so they may only
        // be touched while writeToFile is true.
        if (writeToFile) {
            stopLogging()
        }
    }

    /**
     * Update the values of a one-value sensor in the foreground
     * and write them into the file if logging.
     */
    private fun oneValueSensor(value : Float) {

        val sensorOneValue = findViewById<TextView>(R.id.sensorOneValue)
        val twoDecimalFormat = "%.2f"

        vectorView.text = "x: "
        statsVectorView.text = "x: "

        addCircularArray(x, value)
        val xmedia : Float = avgCircularArray(x)
        sensorOneValue.text = String.format(twoDecimalFormat, value)
        meanView.text = String.format(twoDecimalFormat, xmedia)
        if (writeToFile) {
            // Each row is "<seconds since epoch>,<value>" with two decimals, for example
            // "<seconds>,23.45".
            myOutWriter.append(String.format("%d,%.2f\n", System.currentTimeMillis()/1000, value))
        }

    }


    /**
     * Update the values of a three-value sensor in the foreground
     * and write them into the file if logging.
     */
    private fun threeValuesSensor(event: SensorEvent?) {
        val sensorOneValue = findViewById<TextView>(R.id.sensorOneValue)
        val xLabel = "x: \n"
        val yLabel = "y: \n"
        val zLabel = "z: "
        val threeDecimalFormat = "%.2f\n%.2f\n%.2f"

        vectorView.text = xLabel + yLabel + zLabel

        statsVectorView.text = xLabel + yLabel + zLabel
        addCircularArray(x, event!!.values[0])
        addCircularArray(y, event.values[1])
        addCircularArray(z, event.values[2])

        val xmedia : Float = avgCircularArray(x)
        val ymedia : Float = avgCircularArray(y)
        val zmedia : Float = avgCircularArray(z)

        sensorOneValue.text = String.format(threeDecimalFormat, event.values[0], event.values[1], event.values[2])
        meanView.text = String.format(threeDecimalFormat, xmedia, ymedia, zmedia)
        if (writeToFile) {
            // Three-value rows are "<seconds>,x,y,z", each value with two decimals.
            myOutWriter.append(String.format("%d,%.2f,%.2f,%.2f\n", System.currentTimeMillis()/1000, event.values[0], event.values[1], event.values[2]))
        }
    }




    /**
     * Stop logging the data in the foreground.
     * Close all the IO file resources.
     */
    fun stopLogging() {
        // The flag is cleared before closing so no further sensor event appends to the closed
        // writer.
        writeToFile = false
        val loggingView = findViewById<TextView>(R.id.loggingView)
        loggingView.text = getString(R.string.sensor_not_writing)
        // The writer is closed first so its buffered text is flushed into fOut before the stream
        // is closed.
        myOutWriter.close()
        fOut.close()
        Toast.makeText(this, "Data written to $filename", Toast.LENGTH_LONG).show()

    }

    /**
     * Ask the user to grant the permision storage
     * or starts to log data.
     */
    fun startLoggingForeground(view: View) {
        // Check for the permission.
        // If it isn't, then ask for it
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user may have deny the permision before
            // explain what this permicion is based on
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for the permission again
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT)
            } else {
                // It hasn't been asked before
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT)
            }
        } else {
            logInForeground()
        }
    }

    /**
     * Log the data gathered by this sensor.
     */
    private fun logInForeground() {
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED != state) {
            Toast.makeText(this, "Storage not available", Toast.LENGTH_LONG).show()
            if (!writeToFile) return
        }
        // stop writing to file
        if (writeToFile) {
            stopLogging()
            return
        }

        // Getting the Documents directory on the internal memory
        val path: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // Getting the app's directory
        val dir = File(path, "/BackgroundSensorsAppData")
        // Creating the app's directory if it does not exist
        if (!dir.exists()) {
            dir.mkdirs()
            Log.v("SensorActivity", "Directory created")
        }
        val calendar: Calendar = Calendar.getInstance()
        val currentTime = calendar.time
        val dateFormatted = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(currentTime)

        // Name of the file's data
        filename = String.format("%s_%s.csv", sensorName.toLowerCase().replace("\\s".toRegex(), ""), dateFormatted)

        // Creating the internal memory file to store data
        file = File(dir, filename)
        file.createNewFile()
        // FileOutputStream opens without append, so a file that already has this name starts out
        // empty.
        fOut = FileOutputStream(file)
        myOutWriter = OutputStreamWriter(fOut)
        // The flag is set only after the writer exists, so onSensorChanged never sees it true with
        // myOutWriter unassigned.
        writeToFile = true
        loggingView.visibility = View.VISIBLE
        Toast.makeText(this, "Writing to $filename", Toast.LENGTH_LONG).show()
        loggingView.text = getString(R.string.writing_to_file)
    }


    /**
     * Check the premium status, for adding an alarm.
     */
    fun startLoggingBackground(view: View) {
        
        // It already running
        if (checkRunningAlarm()) {
            cancelAlarm()
            checkRunningAlarm()

            return
        }

        // Check for the permission.
        // If it isn't, then ask for it
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user may have deny the permission before
            // explain what this permission is based on
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for the permission again
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT_BACKGROUND)
            } else {
                // It hasn't been asked before
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT_BACKGROUND)
            }
        } else {
            // Premium users can have many background sensors
            // Normal Users only one
            // Check for running services, just one
            if (checkPremiumStatus()) {
                logInBackground()
            }
        }
    }

    /**
     * Check if any alarm is already set
     * for other sensors
     */
    private fun isAnyAlarmRunning(): Boolean {
        for (sensor in LIST_SENSOR) {
            // check if we are trying to log the sensor twice
            if (sensor.type != sensorId) {
                if (checkIfAlarmIsRunning(sensor.type)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Verify the premium status
     * False if it should be blocked.
     */
    private fun checkPremiumStatus(): Boolean {
        // Free and Lite versions can only run one background
        // at a time. Premium can have several running.
        if ((isPremiumStatus == IsPremium.NONCHECKED || isPremiumStatus == IsPremium.LITE) && isAnyAlarmRunning()) {
                val builder = AlertDialog.Builder(this)
                val inflater = this.layoutInflater
                val dialogPremium : View = inflater.inflate(R.layout.dialog_premium, null)
                val premiumDialogCheckBox : CheckBox = dialogPremium.findViewById<CheckBox>(R.id.premiumDialogCheckBox)
                builder.setMessage("The Lite version of the app only support one background sensor.\nActivating this one, will deactivate one currently running.\nProceed?")
                    .setPositiveButton("ok") { _, _ ->
                        // Turn off alarms
                        turnOffAlarms()
                        logInBackground()
                    } .setNegativeButton("cancel" ) { _, _ -> }
                    .setNeutralButton("Get Premium") { dialog, which ->
                        val intent = Intent(this, BuyPremiumActivity::class.java)
                        startActivity(intent)
                    }

                // The checkbox choice is stored on every toggle, so it is kept even if the dialog
                // is then cancelled.
                premiumDialogCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        storeDialogStatus(true)
                    } else {
                        storeDialogStatus(false)
                    }
                }
                builder.setView(dialogPremium)
                builder.create()
                // Once the stored flag is true, the dialog is skipped and its ok runs straight
                // away.
                if (!getDialogStatus()) {
                    builder.show()
                } else {
                    // user didn't like the dialog
                    turnOffAlarms()
                    logInBackground()
                }
            // Both branches return false so the caller does not start logging again.
            return false
        }
        return true
    }

    /**
     * Log sensor's data even when the app is closed.
     * Tiggered after the permisison is grated or if
     * the user is premium.
     */
    private fun logInBackground() {
        when (sensorId) {
            // Magnetometer
            Sensor.TYPE_MAGNETIC_FIELD -> startGenericScheduler(MagnetometerService::class.java)
            // Gyroscope
            Sensor.TYPE_GYROSCOPE -> startGenericScheduler(GyroscopeService::class.java)
            // Light
            Sensor.TYPE_LIGHT -> startGenericScheduler(LightService::class.java)
            // Barometer
            Sensor.TYPE_PRESSURE -> startGenericScheduler(BarometerService::class.java)
            // Proximity
            Sensor.TYPE_PROXIMITY -> startGenericScheduler(ProximityService::class.java)
            // Gravity
            Sensor.TYPE_GRAVITY -> startGenericScheduler(GravityService::class.java)
            // Accelerometer
            Sensor.TYPE_LINEAR_ACCELERATION -> startGenericScheduler(AccelerometerService::class.java)
            // RotationVector
            Sensor.TYPE_ROTATION_VECTOR -> startGenericScheduler(RotationVectorService::class.java)
            // Hygrometer
            Sensor.TYPE_RELATIVE_HUMIDITY -> startGenericScheduler(HygrometerService::class.java)
            // Temperature
            Sensor.TYPE_AMBIENT_TEMPERATURE -> startGenericScheduler(TemperatureService::class.java)
            else -> return
        }
        val backgroundLoggingView = findViewById<TextView>(R.id.backgroundLoggingView)
        backgroundLoggingView.text = getString(R.string.running_in_background)
    }

    /**
     * @param view - This function is called from the user interface
     * when the user push the directory button.
     * This function asks for the permission to access to storage.
     * If  permission is denied then it ask for it,
     * else then the DirectoryActivity is oppened.
     */
    fun openDirectoryActivity(view : View) {
        // Check for the permission.
        // If it isn't, then ask for it
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The user may have deny the permission before
            // explain what this permission is based on
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for the permission again
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
            } else {
                // It hasn't been asked before
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
            }
        } else {
            val intent = Intent(this, DirectoryContentActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The user gave permission to access the internal storage,
     * or it was denied.
     * This function runs the DirectoryActivity if the user granted access
     * to the internal memory.
     * If the permission is denied [for the background logging]
     * Show a Toast to explain why.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each request code routes the grant back to the action that asked for it: the directory
        // screen, background logging or foreground logging.
        when (requestCode) {
            MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // The permission was given
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, DirectoryContentActivity::class.java)
                    startActivity(intent)
                }
            }
            MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT_BACKGROUND -> {
                // permission granted
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPremiumStatus()) logInBackground()
                } else {
                    //permission denied
                    Toast.makeText(this, getString(R.string.storage_permission_required), Toast.LENGTH_LONG).show()
                }
            }
            MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_EXPORT -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    logInForeground()
                } else {
                    Toast.makeText(this, getString(R.string.storage_permission_required), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * This function set up a [class] for logging data in the background.
     * An alarm is set to repeat every minute.
     *
     * @param clazz - Service class to run.
     */
    private fun startGenericScheduler(clazz : Class<*>) {
        val alarmManager : AlarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val serviceIntent = Intent(applicationContext, clazz)
        // The request code 0 and an Intent naming only the service class are what identify this
        // alarm. checkGenericRunningAlarm and genericAlarmCancelation build the same pair, so
        // changing either here means changing it in all three places, or the running check and the
        // cancel will no longer find the alarm.
        val servicePendingIntent: PendingIntent = PendingIntent.getService(applicationContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The first run fires immediately, then it repeats every 60000 ms (one minute). RTC_WAKEUP
        // wakes the device for each run. Since API 19 repeating alarms are inexact, so the spacing
        // can drift.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, servicePendingIntent)
    }

    /**
     * Checks if the alarm for the sensor is already running
     * @return true if the alarm is running.
     */
    private fun checkRunningAlarm() : Boolean {
        when (sensorId) {
            // Magnetometer
            Sensor.TYPE_MAGNETIC_FIELD -> return checkGenericRunningAlarm(MagnetometerService::class.java)
            // Gyroscope
            Sensor.TYPE_GYROSCOPE -> {
                // This is the same lookup as checkGenericRunningAlarm, written inline.
                val backgroundIntent = PendingIntent.getService(applicationContext, 0, Intent(applicationContext, GyroscopeService::class.java), PendingIntent.FLAG_NO_CREATE)
                backgroundIntent ?: return false
                return true
            }
            // Light
            Sensor.TYPE_LIGHT -> return checkGenericRunningAlarm(LightService::class.java)
            // Barometer
            Sensor.TYPE_PRESSURE -> return checkGenericRunningAlarm(BarometerService::class.java)
            // Proximity
            Sensor.TYPE_PROXIMITY -> return checkGenericRunningAlarm(ProximityService::class.java)
            // Gravity
            Sensor.TYPE_GRAVITY -> {
                val backgroundIntent = PendingIntent.getService(applicationContext, 0, Intent(applicationContext, GravityService::class.java), PendingIntent.FLAG_NO_CREATE)
                backgroundIntent ?: return false
                return true
            }
            // Accelerometer
            Sensor.TYPE_LINEAR_ACCELERATION -> return checkGenericRunningAlarm(AccelerometerService::class.java)
            // RotationVector
            Sensor.TYPE_ROTATION_VECTOR -> return checkGenericRunningAlarm(RotationVectorService::class.java)
            // Hygrometer
            Sensor.TYPE_RELATIVE_HUMIDITY -> return checkGenericRunningAlarm(HygrometerService::class.java)
            // Temperature
            Sensor.TYPE_AMBIENT_TEMPERATURE -> return checkGenericRunningAlarm(TemperatureService::class.java)
            else -> return false
        }
    }

    /**
     * Generic function for checking if an alarm
     * is already running
     */
    private fun checkGenericRunningAlarm(clazz : Class<*>) : Boolean {
        // With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists. The
        // result therefore tells whether an alarm PendingIntent was created and not cancelled, not
        // whether the service is executing right now.
        val backgroundIntent = PendingIntent.getService(applicationContext, 0, Intent(applicationContext, clazz), PendingIntent.FLAG_NO_CREATE)
        backgroundIntent ?: return false
        return true
    }

    fun pauseSensor(view: View) {
        // This toggles pause and swaps the icon to show the action the next press will take.
        if (!pause) {
            pause = true
            (view as ImageButton).setImageResource(R.drawable.ic_outline_play_arrow_24px)
        } else {
            pause = false
            (view as ImageButton).setImageResource(R.drawable.ic_outline_pause_24px)
        }
    }

    /**
     * [Class] of the service to cancel
     * [clazz]
     */
    private fun genericAlarmCancelation(clazz : Class<*>) {
        // This stops a service instance that may be executing before its alarm PendingIntent is
        // cancelled.
        stopService(Intent(applicationContext, clazz))
        // Create a pendingIntent for the alarm to cancel it
        val alarmIntent = PendingIntent.getService(applicationContext, 0, Intent(applicationContext, clazz), 0)
        // Cancelling the PendingIntent removes it, so later FLAG_NO_CREATE lookups return null and
        // this sensor reads as not running.
        alarmIntent.cancel()
    }

    /**
     * Check the alarms of all the sensors
     * and set off the ones that are running.
     */
    private fun turnOffAlarms() {
        // Get the classes for each implemented Service
        val serviceClasses : List<Class<*>> = listOf(
            MagnetometerService::class.java,
            GyroscopeService::class.java,
            LightService::class.java,
            BarometerService::class.java,
            ProximityService::class.java,
            GravityService::class.java,
            AccelerometerService::class.java,
            RotationVectorService::class.java,
            HygrometerService::class.java,
            TemperatureService::class.java
        )

        // Check if each alarm is running
        for (serviceClass : Class<*> in serviceClasses) {
            // Checking first avoids genericAlarmCancelation creating a PendingIntent for a service
            // that has none.
            if (checkGenericRunningAlarm(serviceClass)) {
                genericAlarmCancelation(serviceClass)
                Log.v("SensorActivity", "Turning off alarm " + serviceClass.name)
            }
        }
    }
    /**
     * Cancel an alarm
     */
    private fun cancelAlarm() {
        when (sensorId) {
            // Magnetometer
            Sensor.TYPE_MAGNETIC_FIELD -> genericAlarmCancelation(MagnetometerService::class.java)
            // Gyroscope
            Sensor.TYPE_GYROSCOPE -> genericAlarmCancelation(GyroscopeService::class.java)
            // Light
            Sensor.TYPE_LIGHT -> genericAlarmCancelation(LightService::class.java)
            // Barometer
            Sensor.TYPE_PRESSURE -> genericAlarmCancelation(BarometerService::class.java)
            // Proximity
            Sensor.TYPE_PROXIMITY -> genericAlarmCancelation(ProximityService::class.java)
            // Gravity
            Sensor.TYPE_GRAVITY -> genericAlarmCancelation(GravityService::class.java)
            // Accelerometer
            Sensor.TYPE_LINEAR_ACCELERATION -> genericAlarmCancelation(AccelerometerService::class.java)
            // RotationVector
            Sensor.TYPE_ROTATION_VECTOR -> genericAlarmCancelation(RotationVectorService::class.java)
            // Hygrometer
            Sensor.TYPE_RELATIVE_HUMIDITY -> genericAlarmCancelation(HygrometerService::class.java)
            // Temperature
            Sensor.TYPE_AMBIENT_TEMPERATURE -> genericAlarmCancelation(TemperatureService::class.java)
            else -> return
        }
        val backgroundLoggingView = findViewById<TextView>(R.id.backgroundLoggingView)
        backgroundLoggingView.text = getString(R.string.sensor_not_running)
    }

    /**
     * Check if another alarm is running.
     *
     * @param type not sensor class, just its type int.
     * @return true if there is another alarm running.
     */
    private fun checkIfAlarmIsRunning(type : Int) : Boolean {
        when (type) {
            // Magnetometer
            Sensor.TYPE_MAGNETIC_FIELD -> return checkGenericRunningAlarm(MagnetometerService::class.java)
            // Gyroscope
            Sensor.TYPE_GYROSCOPE -> return checkGenericRunningAlarm(GyroscopeService::class.java)
            // Light
            Sensor.TYPE_LIGHT -> return checkGenericRunningAlarm(LightService::class.java)
            // Barometer
            Sensor.TYPE_PRESSURE -> return checkGenericRunningAlarm(BarometerService::class.java)
            // Proximity
            Sensor.TYPE_PROXIMITY -> return checkGenericRunningAlarm(ProximityService::class.java)
            // Gravity
            Sensor.TYPE_GRAVITY -> return checkGenericRunningAlarm(GravityService::class.java)
            // Accelerometer
            Sensor.TYPE_LINEAR_ACCELERATION -> return checkGenericRunningAlarm(AccelerometerService::class.java)
            // RotationVector
            Sensor.TYPE_ROTATION_VECTOR -> return checkGenericRunningAlarm(RotationVectorService::class.java)
            // Hygrometer
            Sensor.TYPE_RELATIVE_HUMIDITY -> return checkGenericRunningAlarm(HygrometerService::class.java)
            // Temperature
            Sensor.TYPE_AMBIENT_TEMPERATURE -> return checkGenericRunningAlarm(TemperatureService::class.java)
            else -> return false
        }
    }

    /**
     * @param cfb - CircularArray of values (floats) to average
     * @return The mean value of the array cfb
     */
    private fun avgCircularArray(cfb : CircularArray<Float>) : Float {
        if ( circularArrayCounter < MAXSIZE ) {
            circularArrayCounter += 1
        }
        var avg: Float = 0.0f
        // Both callers add a value before averaging, so the size is at least 1. An empty array
        // would give 0f / 0 = NaN. Example: 1, 2 and 3 average to 2.0.
        for ( pos in 0..cfb.size() - 1) {
            avg += cfb.get(pos)
        }
        return avg / cfb.size()
    }

    /**
     * @param ca - CircularArray of values (floats)
     * @param value - Float to be added.
     * @return ca with its new value.
     */
    private fun addCircularArray(ca: CircularArray<Float>, value: Float): CircularArray<Float> {
        // The newest value goes at the front. Once MAXSIZE (50) entries are held, the oldest at
        // the back is dropped first, so the size never exceeds 50.
        if (ca.size() >= MAXSIZE) {
            ca.popLast()
        }
        ca.addFirst(value)
        return ca
    }

    private fun storeDialogStatus(isChecked : Boolean) {
        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor : SharedPreferences.Editor = prefs.edit()
        editor.putBoolean(PREMIUM_DIALOG_SHOW, isChecked)
        // apply() writes asynchronously, and the in-memory value is visible to getDialogStatus at
        // once.
        editor.apply()
    }

    private fun getDialogStatus() : Boolean {
        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The default false means the dialog is shown until the checkbox has been ticked.
        return prefs.getBoolean(PREMIUM_DIALOG_SHOW, false)
    }
}
