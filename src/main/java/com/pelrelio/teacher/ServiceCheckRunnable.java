package com.pelrelio.teacher;

class ServiceCheckRunnable implements Runnable {
	final MainActivity2 activity;
	ServiceCheckRunnable(MainActivity2 activity) { this.activity = activity; }
	@Override
	public void run() {
		try {
			LocalService lService = LocalService.getInstance();
			if (lService == null) {
				activity.handler.postDelayed(activity.serviceCheckRunnable, 100);
			} else {// Si el servicio está en marcha...
				lService.login("","",activity,new ServiceResponseCallback(this));// ... comprobamos si se puede iniciar sesionar con los datos de la sesion
			}
		} catch (Exception e) {}
	}
}
