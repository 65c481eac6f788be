/*
 * Shows the device sensors that the app supports, each with whether its service is running, plus a
 * switch that starts or stops a background service. onCreate must call populateList before
 * building the adapter, because generateValues reads the shared LIST_SENSOR that populateList
 * fills. generateValues keeps only sensor types found in SENSORS_TO_USE and asks
 * checkIfAlarmIsRunning for each. That check probes for an existing PendingIntent of the matching
 * service class. The switch sends "start" or "stop" actions to DefaultService, and its initial
 * position comes from DefaultService.isServiceStarted.
 */
package com.example.sensors

import android.app.PendingIntent
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.sensors.dummy.DummyContent
import com.example.sensors.dummy.DummyContent.SensorItem
import com.example.sensors.services.AccelerometerService
import com.example.sensors.services.BarometerService
import com.example.sensors.services.DefaultService
import com.example.sensors.services.GravityService
import com.example.sensors.services.GyroscopeService
import com.example.sensors.services.HygrometerService
import com.example.sensors.services.LightService
import com.example.sensors.services.MagnetometerService
import com.example.sensors.services.ProximityService
import com.example.sensors.services.RotationVectorService
import com.example.sensors.services.TemperatureService

class ActiveSensors : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_sensors)
        val toolbar : Toolbar = findViewById(R.id.toolbar3)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Background Service"


        // This must run before the adapter is built, since generateValues iterates LIST_SENSOR and
        // would produce no rows if it were still empty.
        populateList()
        val recyclerView : RecyclerView = findViewById(R.id.recyclerViewSensors)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter =
                ActiveSensorsAdapter(
                        generateValues()
                )

        val switch : Switch = findViewById(R.id.switch1)
        // When turned on, the listener sends "start" only if the service is not already reported
        // as started, so it avoids a duplicate start. When turned off, it always sends "stop",
        // even if nothing is running.
        switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    if(!checkIfBackgroundServiceIsRunning()) {
                        val intent = Intent(this@ActiveSensors, DefaultService::class.java)
                        Log.v("ActiveSensors", "isChecked")
                        intent.action = "start"
                        startService(intent)
                    }
                }else{
                    val intent = Intent(this@ActiveSensors, DefaultService::class.java)
                    intent.action = "stop"
                    startService(intent)
                }
            }

        })

        // Setting isChecked after the listener is attached fires onCheckedChanged with true. The
        // guard on checkIfBackgroundServiceIsRunning then skips a second "start", because the
        // service already reports itself as started.
        if(checkIfBackgroundServiceIsRunning()) {
            switch.isChecked = true
        }
    }

    fun populateList(){
        // The system is queried only while the shared list is null or empty, so later creations of
        // this activity reuse the first result. On a device that reports no sensors, it re-queries
        // every time.
        if(LIST_SENSOR.isNullOrEmpty()) {
            val mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            LIST_SENSOR = mSensorManager.getSensorList(Sensor.TYPE_ALL)
            Log.v("Total sensors", "${LIST_SENSOR.size}")
            for (i in LIST_SENSOR)
                Log.v("Sensor name", i.stringType + " " + i.type)

            DummyContent.generateSensorItems()


        }
    }

    /**
     * Maps a sensor type to its service class and probes for that service. Any type not listed,
     * such as Sensor.TYPE_STEP_COUNTER, returns false without probing.
     */
    fun checkIfAlarmIsRunning(type : Int) : Boolean = when(type){
        Sensor.TYPE_LINEAR_ACCELERATION -> checkGenericRunningAlarm(AccelerometerService::class.java)
        Sensor.TYPE_ROTATION_VECTOR -> checkGenericRunningAlarm(RotationVectorService::class.java)
        Sensor.TYPE_GRAVITY -> checkGenericRunningAlarm(GravityService::class.java)
        Sensor.TYPE_GYROSCOPE -> checkGenericRunningAlarm(GyroscopeService::class.java)
        Sensor.TYPE_MAGNETIC_FIELD -> checkGenericRunningAlarm(MagnetometerService::class.java)
        Sensor.TYPE_AMBIENT_TEMPERATURE -> checkGenericRunningAlarm(
                TemperatureService::class.java
        )
        Sensor.TYPE_LIGHT -> checkGenericRunningAlarm(
                LightService::class.java
        )
        Sensor.TYPE_RELATIVE_HUMIDITY -> checkGenericRunningAlarm(
                HygrometerService::class.java
        )
        Sensor.TYPE_PROXIMITY -> checkGenericRunningAlarm(
                ProximityService::class.java
        )
        Sensor.TYPE_PRESSURE -> checkGenericRunningAlarm(
                BarometerService::class.java
        )
        else -> false
    }

    /**
     * With FLAG_NO_CREATE, PendingIntent.getService returns an existing PendingIntent or null and
     * never creates one. A match needs request code 0 and an intent that filterEquals this one:
     * same component, no action, no data. So true means such a PendingIntent for cls is currently
     * registered.
     */
    fun checkGenericRunningAlarm( cls: Class<*>) : Boolean{
         val intent = Intent(
                applicationContext,
                 cls
        )
        return PendingIntent.getService(
                applicationContext,
                0,
                intent, PendingIntent.FLAG_NO_CREATE
        ) != null
    }


    fun checkIfBackgroundServiceIsRunning() : Boolean{
        val intent =
                Intent(
                    applicationContext,
                    DefaultService::class.java)
        PendingIntent.getService(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_NO_CREATE
        )
        // The result comes from DefaultService.isServiceStarted, not from the PendingIntent
        // lookup above.
        Log.v("ActiveSensors", DefaultService.isServiceStarted.toString())
        return DefaultService.isServiceStarted

    }
    /**
     * Builds one row per device sensor whose type is a key of SENSORS_TO_USE. The row name comes
     * from that map, the icon from the type, and the active flag from checkIfAlarmIsRunning. Two
     * hardware sensors of the same listed type, for example two gyroscopes, give two identical
     * rows.
     */
    private fun generateValues(): List<SensorItem> {
        var res: MutableList<SensorItem> = ArrayList()
        var icon: Int
        for (sensor in LIST_SENSOR) {
            icon = when (sensor.type) {
                Sensor.TYPE_LINEAR_ACCELERATION -> R.drawable.ic_accelerometer
                Sensor.TYPE_ROTATION_VECTOR -> R.drawable.ic_rotation_vector
                Sensor.TYPE_GRAVITY -> R.drawable.ic_gravity
                Sensor.TYPE_GYROSCOPE -> R.drawable.ic_gyroscope
                Sensor.TYPE_MAGNETIC_FIELD -> R.drawable.ic_magnet
                Sensor.TYPE_AMBIENT_TEMPERATURE -> R.drawable.ic_thermometer
                Sensor.TYPE_LIGHT -> R.drawable.ic_light_meter
                Sensor.TYPE_RELATIVE_HUMIDITY -> R.drawable.ic_humidity
                Sensor.TYPE_PROXIMITY -> R.drawable.ic_proximity
                Sensor.TYPE_PRESSURE -> R.drawable.ic_barometer
                else -> R.drawable.ic_default_sensor
            }
            // The icon is chosen before this filter, so the default icon appears only for a type
            // that is in SENSORS_TO_USE but missing from the when above.
            if (SENSORS_TO_USE.containsKey(sensor.type)) {
                val sensorName: String = SENSORS_TO_USE[sensor.type]!!
                val active = checkIfAlarmIsRunning(sensor.type)
                res.add(
                    DummyContent.createSensorItemWithActiveStatus(
                        0,
                        sensorName,
                        0,
                        icon,
                        active
                    )
                )
            }
        }
        return res
    }
    /**
     * The adapter holds a fixed list and is never notified of changes. Statuses therefore show the
     * state at onCreate, and moving the switch does not refresh the rows.
     */
    class ActiveSensorsAdapter(private val values: List<SensorItem>) :
            RecyclerView.Adapter<ActiveSensorsAdapter.ViewHolder>() {
        /**
         * Holds the name, icon and status views of one sensor row.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var activeSensorName: TextView
            var sensorIcon: ImageView
            var activeSensorStatus: TextView

            /**
             * The child views are looked up once per holder, so onBindViewHolder can reuse them
             * without searching the row layout on each bind.
             */
            init {
                activeSensorName = itemView.findViewById(R.id.sensor_name_item)
                sensorIcon = itemView.findViewById(R.id.active_sensor_icon)
                activeSensorStatus = itemView.findViewById(R.id.active_sensor_status_item)
            }
        }

        // create a new view
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
            // only so the layout parameters of the inflated root are resolved.
            val v = inflater.inflate(
                    R.layout.active_sensor_list_item,
                    parent, false
            )
            return ViewHolder(v)
        }

        // Show the name, icon and running status of a sensor
        override fun onBindViewHolder(
                holder: ViewHolder,
                position: Int
        ) {
            holder.activeSensorName.text = values[position].name
            holder.sensorIcon.setImageResource(values[position].iconId)
            // The text reflects the active flag captured when generateValues ran, not a live
            // check.
            if (values[position].active)
                holder.activeSensorStatus.text = "Active..."
            else
                holder.activeSensorStatus.text = "Not running ..."
        }

        /**
         * Equals the number of rows produced by generateValues, so it is zero when no supported
         * sensor is present.
         */
        override fun getItemCount(): Int = values.size

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.getItemId()) {
            R.id.action_settings -> true
            // Starts an intent for this same activity class, so this screen is opened again from
            // its own menu.
            R.id.background_settings -> {
                val intent = Intent(this, ActiveSensors::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Returns true so the options menu is shown, but no items are added to it here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
