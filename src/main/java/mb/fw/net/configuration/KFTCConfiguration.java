/*
 * Registers one file-transfer network adaptor, chosen by whichever
 * "network.adaptor.kftc-file.*.enabled" property is true. Spring calls start on the adaptor once
 * it is built and stop when the context closes. The two client-side variants, cms and batch, also
 * get an OpenAPI descriptor under the property that enables them. Every adaptor bean here is
 * registered under the single name "adaptor" and every descriptor under "openAPI", so which class
 * sits behind each name depends only on the property that is set.
 */
package mb.fw.net.configuration;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.tags.Tag;

import mb.fw.net.kftc.file.batch.BatchNetworkAdaptor;
import mb.fw.net.kftc.file.batchserver.BatchServerAdaptor;
import mb.fw.net.kftc.file.cms.CMSNetworkAdaptor;
import mb.fw.net.kftc.file.cmsserver.CMSServerAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KFTCConfiguration {
	private static final Logger log = LoggerFactory.getLogger(KFTCConfiguration.class);

	/**
	 * Supplies the adaptor name that both OpenAPI descriptors put into their titles.
	 */
	@Autowired
	AdaptorConfigBean bean;

	/**
	 * With matchIfMissing = false, a missing property leaves this bean unregistered, just as a
	 * false value does.
	 */
	@ConditionalOnProperty(name = "network.adaptor.kftc-file.cms.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public CMSNetworkAdaptor cmsAdaptor() {
		return new CMSNetworkAdaptor();
	}

	@ConditionalOnProperty(name = "network.adaptor.kftc-file.cms.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI CmsAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		// The title is the configured adaptor name plus " - OPENAPI", so a name of "CMS01" gives
		// "CMS01 - OPENAPI". Version, contact and the single "TCP/IP" tag are fixed values.
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("금융결제원의 자금관리 서비스를 제공합니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("금융결제원의 자금관리 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * Uses the same bean names as the cms pair above but a different property, so the batch
	 * property alone decides whether these two beans exist.
	 */
	@ConditionalOnProperty(name = "network.adaptor.kftc-file.batch.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public BatchNetworkAdaptor batchAdaptor() {
		return new BatchNetworkAdaptor();
	}

	@ConditionalOnProperty(name = "network.adaptor.kftc-file.batch.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI batchAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("금융결제원의 일괄전송 업무 서비스를 제공합니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("금융결제원의 일괄전송 TCP/IP 통신 서비스")
				);
		return openAPI;
	}

	/**
	 * The server-side adaptors, this one and the batch server below, register no OpenAPI
	 * descriptor in this class.
	 */
	@ConditionalOnProperty(name = "network.adaptor.kftc-file.cmsserver.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public CMSServerAdaptor cmsServerAdaptor() {
		return new CMSServerAdaptor();
	}

	// 일괄전송 수신 전용
	@ConditionalOnProperty(name = "network.adaptor.kftc-file.batchserver.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public BatchServerAdaptor batchServerAdaptor() {
		return new BatchServerAdaptor();
	}

}
