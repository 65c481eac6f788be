/*
 * Main screen: on creation it fills the global SENSORS_TO_USE map and LIST_SENSOR, builds the
 * DummyContent items, sets the layout, registers a notification channel on Android O and later,
 * and loads preference defaults. Tapping a list item opens SensorActivity for that sensor type.
 * Menu entries open other screens, and the directory screen needs the write-storage permission
 * first. A premium check runs at creation and on each resume: it connects a BillingClient and sets
 * the global isPremiumStatus to PREMIUM later, from a callback, when a matching purchased item is
 * found.
 */
package com.example.sensors

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.example.sensors.dummy.DummyContent

class MainActivity : AppCompatActivity(), ItemFragment.OnListFragmentInteractionListener, PurchasesUpdatedListener {

   override fun onListFragmentInteraction(item: DummyContent.SensorItem?) {
      // The item's sensor type is passed on, not its list position; a null item reaches !! and
      // throws NullPointerException.
      openSensor(item?.type!!)
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      // Sensores que se muestran en la app, con su nombre
      SENSORS_TO_USE = hashMapOf(Sensor.TYPE_MAGNETIC_FIELD to getString(R.string.sensor_magnetometer),
         Sensor.TYPE_GYROSCOPE to getString(R.string.sensor_gyroscope),
         Sensor.TYPE_PROXIMITY to getString(R.string.sensor_proximity),
         Sensor.TYPE_LIGHT to getString(R.string.sensor_light),
         Sensor.TYPE_PRESSURE to getString(R.string.sensor_barometer),
         Sensor.TYPE_GRAVITY to getString(R.string.sensor_gravity),
         Sensor.TYPE_LINEAR_ACCELERATION to getString(R.string.sensor_accelerometer),
         Sensor.TYPE_ROTATION_VECTOR to getString(R.string.sensor_rotation),
         Sensor.TYPE_RELATIVE_HUMIDITY to getString(R.string.sensor_humidity),
         Sensor.TYPE_AMBIENT_TEMPERATURE to getString(R.string.sensor_temperature)
      )
      // Called after SENSORS_TO_USE is assigned and before setContentView, so both globals are set
      // by the time the layout is built.
      populateList()
      setContentView(R.layout.activity_main2)
      val toolbar:Toolbar = findViewById(R.id.toolbar)
      setSupportActionBar(toolbar)

      // Notification channel
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Creating a channel that already exists with the same values does nothing in the
         // platform API, so repeating this on every onCreate does not add channels.
         val mChannel = NotificationChannel("channelId", "Active Background Service", NotificationManager.IMPORTANCE_DEFAULT)
         mChannel.description = "Background Service is currently running."
         val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
         notificationManager.createNotificationChannel(mChannel)
      }

      //Inicializar preferencias
      PreferenceManager.setDefaultValues(this, R.xml.preferences, false)

      // Only starts an asynchronous check; the result is written to isPremiumStatus later, not
      // returned here.
      checkIfPremium()
   }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
      // Inflate the menu; this adds items to the action bar if it is present.
      menuInflater.inflate(R.menu.menu_main, menu)
      return true
   }

   override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
      // The log entry stays hidden unless the SHOW_LOG_PREFERENCE boolean is true; a missing value
      // counts as false.
      val showLogPreference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHOW_LOG_PREFERENCE,false)
      val logItem = menu?.findItem(R.id.log_settings)
      logItem?.isVisible = showLogPreference
      return super.onPrepareOptionsMenu(menu)
   }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      // Handle action bar item clicks here. The action bar will
      // automatically handle clicks on the Home/Up button, so long
      // as you specify a parent activity in AndroidManifest.xml.
      return when (item.itemId) {
         R.id.action_settings -> {
            Intent(this, PreferencesActivity::class.java).also { startActivity(it) }
            true
         }
         R.id.background_settings -> {
            Intent(this, ActiveSensors::class.java).also { startActivity(it) }
            true
         }
         R.id.directory_settings -> {
            // Without the permission, a request is made and onRequestPermissionsResult opens
            // DirectoryContentActivity only if the user grants it; with it, the screen opens at
            // once.
            if(ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
               if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                  ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
               } else {
                  ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
               }
            } else {
               Intent(this, DirectoryContentActivity::class.java).also { startActivity(it) }
            }
            // Reports the item as handled whether or not the screen was opened.
            true
         }
         R.id.how_to_use_settings -> {
            Intent(this,HowToActivity::class.java).also { startActivity(it) }
            true
         }
         R.id.log_settings -> {
            Intent(this,LoggingActivity::class.java).also { startActivity(it) }
            true
         }
         else -> super.onOptionsItemSelected(item)
      }
   }

   override fun onResume() {
      super.onResume()
      // Each call builds a new BillingClient, so the check repeats on every return to this screen.
      checkIfPremium()
   }

   override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
      when (requestCode) {
         MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
            // grantResults can be empty if the request was interrupted, so it is checked for size
            // before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               Intent(this, DirectoryContentActivity::class.java).also { startActivity(it) }
            }
         }
      }
   }

   /**
    * Función para guardar los sensores del dispositivo si aún no se han cargado
    */
   private fun populateList(){
      // LIST_SENSOR lives for the whole process, so the system sensor list is read and logged only
      // on the first onCreate that finds it empty.
      if(LIST_SENSOR.isEmpty()) {
         val sensorManager=getSystemService(Context.SENSOR_SERVICE) as SensorManager
         LIST_SENSOR = sensorManager.getSensorList(Sensor.TYPE_ALL)
         Log.v("Total sensors", "${LIST_SENSOR.size}")
         LIST_SENSOR.listIterator().forEach {
            Log.v("Sensor name", "${it.stringType} ${it.type}")
         }
      }
      // Runs on every call, even when the sensor list was already loaded.
      DummyContent.generateSensorItems()
   }

   /**
    * Función para lanzar las diferentes actividades de los sensores
    * @param i le llega el id del sensor para poder mostrar sus valores en la app
    *
    */
   private fun openSensor(i:Int){
      Intent(this,SensorActivity::class.java).also {
         // The value stored under SENSOR_ID is a Sensor.TYPE_* constant, not an index into
         // LIST_SENSOR.
         it.putExtra(SENSOR_ID,i)
         startActivity(it)
      }
   }

   /**
    * Purchase updates are ignored here; premium status is set only through checkIfPremium.
    */
   override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
   }

   /**
    * función para ver si el usuario es premium; el estado se guarda en isPremiumStatus de forma asíncrona
    * @return siempre false
    */
   private fun checkIfPremium(): Boolean {
      // The return value is always false. The real result arrives through the callback below,
      // which only ever sets isPremiumStatus to PREMIUM and never resets it.
      val billingClient = BillingClient
         .newBuilder(this)
         .enablePendingPurchases()
         .setListener(this)
         .build()
      billingClient.queryPurchases2(BillingClient.SkuType.INAPP) {
         if (it) {
            isPremiumStatus = IsPremium.PREMIUM
            Log.v("MainActivity", "User is premium")
         }
      }
      return false
   }

   fun BillingClient.queryPurchases2(skuType: String, onSuccess: (Boolean) -> Unit) {
      // If the connection never becomes ready, or the query does not return OK, onSuccess is never
      // called.
      connect {
         val result = queryPurchases(skuType)
         if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // onSuccess(true) fires once for each purchase whose sku matches and whose state is
            // PURCHASED, so it can fire more than once.
            for(purchase in result.purchasesList) {
               if(purchase.sku == "backgroundsensors_premium" && purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
                  Log.v("MainActivity", "Purchase ${purchase.sku}")
                  onSuccess(true)
               }
            }
            // This is always called after the loop when the query succeeds, even after a true. The
            // caller acts only on true, so it leaves the status unchanged.
            onSuccess(false)
         }
      }
   }

   fun BillingClient.connect(onReady: () -> Unit) {
      // An already connected client runs the block at once, without starting a new connection.
      if (isReady){
         onReady()
         return
      }
      startConnection(object : BillingClientStateListener{
         // A disconnect is ignored, so a block waiting for a connection is dropped.
         override fun onBillingServiceDisconnected() {}

         override fun onBillingSetupFinished(billingResult: BillingResult?) {
            // onReady runs only on a non-null OK setup result; any other result drops the block
            // silently.
            if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK ) {
               onReady()
            }
         }
      })
   }
}
