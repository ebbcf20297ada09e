/*
 * Holds the settings bound from properties under network.adaptor.call.http and uses them to drive
 * a logging service that the HTTP call controller writes to. start copies the base path and task
 * count into the service before starting it, so the setters must run before start for their values
 * to reach the service. clientTimeOutSec is read by the controller's init to build its HTTP
 * client.
 */
package mb.fw.net.call.http;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.product.logging.ProductLoggingService;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "network.adaptor.call.http", ignoreUnknownFields = true)
public class HttpCallNetworkAdaptor implements NetworkAdaptor {

	/**
	 * Bound from network.adaptor.call.http.enabled, the same property that the controller's
	 * ConditionalOnProperty checks before the controller is created.
	 */
	boolean enabled;
	
	
	/**
	 * 로깅 Task 수. default 는 3이다.
	 */
	int loggingTaskCount = 3;
	
	
	
	
	/**
	 * 로깅 루트 경로.
	 */
	String loggingBasePath;

	
	
	
	/**
	 * 응답 데이터 타임아웃.  초단위, default 30
	 */
	int clientTimeOutSec =30;
	
	
	
	
	/**
	 * 로깅기능을 제공해주는 서비스.
	 */
	ProductLoggingService service = new ProductLoggingService();
	
	/**
	 * Order matters here: the path and task count are pushed into the service before it starts.
	 * Setter calls made afterwards change only these fields, not the running service.
	 */
	@Override
	public void  start() {
		
		this.service.setLoggingBasePath(this.loggingBasePath);
		this.service.setLoggingTaskCount(loggingTaskCount);
		this.service.start();
		
	
	}



	@Override
	public void  stop() {
		this.service.stop();
	}
	


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	public int getLoggingTaskCount() {
		return loggingTaskCount;
	}


	public void setLoggingTaskCount(int loggingTaskCount) {
		this.loggingTaskCount = loggingTaskCount;
	}


	public String getLoggingBasePath() {
		return loggingBasePath;
	}


	public void setLoggingBasePath(String loggingBasePath) {
		this.loggingBasePath = loggingBasePath;
	}


	public int getClientTimeOutSec() {
		return clientTimeOutSec;
	}


	public void setClientTimeOutSec(int clientTimeOutSec) {
		this.clientTimeOutSec = clientTimeOutSec;
	}


	public ProductLoggingService getService() {
		return service;
	}

	
	
	
	
	


}
