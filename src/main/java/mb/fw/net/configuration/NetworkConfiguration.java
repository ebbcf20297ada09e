/*
 * Registers TCP network adaptors for three message-framing styles, length field, delimiter and
 * fixed length, together with simulator adaptors for the same three styles. Each style is switched
 * on by its own property: production variants use "network.adaptor.tcp-message.*" and simulators
 * use "network.simulator.tcp-message.*". An enabled property yields three beans: the adaptor under
 * the name "adaptor", started and stopped through the bean lifecycle; an OpenAPI descriptor under
 * "openAPI"; and an extractor under its own name. Which classes sit behind "adaptor" and "openAPI"
 * therefore depends only on which property is true.
 */
package mb.fw.net.configuration;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.tags.Tag;

import mb.fw.net.fixedlength.FixedLengthExtractor;
import mb.fw.net.fixedlength.FixedLengthNetworkAdaptor;
import mb.fw.net.tcpdelimiter.TcpdelimiterExtractor;
import mb.fw.net.tcpdelimiter.TcpdelimiterNetworkAdaptor;
import mb.fw.net.tcplength.TcplengthExtractor;
import mb.fw.net.tcplength.TcplengthNetworkAdaptor;
import mb.fw.net.test.delimiter.DelimiterTestAdaptor;
import mb.fw.net.test.delimiter.DelimiterTestExtractor;
import mb.fw.net.test.fixedlength.FixedlengthTestAdaptor;
import mb.fw.net.test.fixedlength.FixedlengthTestExtractor;
import mb.fw.net.test.tcplength.TcplengthTestAdaptor;
import mb.fw.net.test.tcplength.TcplengthTestExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NetworkConfiguration {
	private static final Logger log = LoggerFactory.getLogger(NetworkConfiguration.class);
	
	/**
	 * Read only for the adaptor name in each OpenAPI title.
	 */
	@Autowired
	AdaptorConfigBean bean;
	
	//tcpLength	
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public TcplengthNetworkAdaptor tcpLengthAdaptor() {
		// Created without arguments; Spring then calls start on it, and calls stop when the
		// context closes.
		return new TcplengthNetworkAdaptor();
	}
	
	/**
	 * Carries the same condition as the adaptor above, so the descriptor and the extractor for
	 * this style appear only together with it.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI tcpLengthAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		// The title is the adaptor name plus " - OPENAPI"; for example "TCP01" gives "TCP01 -
		// OPENAPI". The description and the tag text are the only parts that differ from one style
		// to the next.
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("길이 필드 기반 TCP 통신 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("길이필드 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * Delimiter-framed variant: the adaptor, its descriptor and its extractor share the delimiter
	 * property.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public TcpdelimiterNetworkAdaptor tcpdelimiterAdaptor() {
		return new TcpdelimiterNetworkAdaptor();
	}
	
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI tcpdelimiterAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("구분자 기반 TCP 통신 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("구분자 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * Fixed-length variant: the adaptor, its descriptor and its extractor share the fixed-length
	 * property.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public FixedLengthNetworkAdaptor tcpfixedlengthAdaptor() {
		return new FixedLengthNetworkAdaptor();
	}
	
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI tcpfixedlengthAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("고정 길이필드 기반 TCP 통신 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("고정 길이필드 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * Unlike the adaptors, the extractors get distinct bean names, so each keeps its own name
	 * however many styles are enabled.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(name = "tcplengthExtractor")
	public TcplengthExtractor tcplengthExtractor() {
		return new TcplengthExtractor();

	}
	
	/**
	 * Matches the fixed-length adaptor's property, so this extractor exists only together with
	 * that adaptor.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(name = "fixedLengthExtractor")
	public FixedLengthExtractor fixedLengthExtractor() {
		return new FixedLengthExtractor();

	}

	/**
	 * Matches the delimiter adaptor's property, so this extractor exists only together with that
	 * adaptor.
	 */
	@ConditionalOnProperty(name = "network.adaptor.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(name = "tcpdelimiterExtractor")
	public TcpdelimiterExtractor tcpdelimiterExtractor() {
		return new TcpdelimiterExtractor();

	}
	
	/**
	 * Simulator group: these beans depend on the "network.simulator" properties and are
	 * independent of the production "network.adaptor" properties above.
	 */
	@ConditionalOnProperty(name = "network.simulator.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public TcplengthTestAdaptor testTcpLengthAdaptor() {
		return new TcplengthTestAdaptor();
	}

	/**
	 * Built in the same way as the production descriptors; only the description text differs.
	 */
	@ConditionalOnProperty(name = "network.simulator.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI testTcpLengthAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("길이 필드 기반 TCP통신 TEST 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("길이 필드 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * Fixed-length simulator; its adaptor, descriptor and extractor share one property.
	 */
	@ConditionalOnProperty(name = "network.simulator.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public FixedlengthTestAdaptor testFixedLengthAdaptor() {
		return new FixedlengthTestAdaptor();
	}
	
	@ConditionalOnProperty(name = "network.simulator.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI testFixedLengthAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("고정 길이 필드 기반 TCP통신 TEST 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("고정 길이 필드 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	/**
	 * For the delimiter simulator the descriptor is declared before its adaptor; that order does
	 * not matter, because both carry the same condition.
	 */
	@ConditionalOnProperty(name = "network.simulator.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(name = "openAPI")
	public OpenAPI testDelimiterAdaptorOpenAPI() {
		OpenAPI openAPI = new OpenAPI();
		openAPI = openAPI
				.info(
					new Info().title(bean.getAdaptorName()+" - OPENAPI").description("구분자 기반 TCP통신 TEST 모듈입니다.")
						.version("v1.0.0")
						.contact(new Contact().email("support@vendor.example").url("http://www.vendor.example/").name("vendor"))
				)
				.addTagsItem(
					new Tag().name("TCP/IP").description("구분자 기반 TCP/IP 통신 서비스")
				);
		return openAPI;
	}
	
	@ConditionalOnProperty(name = "network.simulator.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(initMethod = "start", destroyMethod = "stop", name = "adaptor")
	public DelimiterTestAdaptor testDelimiterAdaptor() {
		return new DelimiterTestAdaptor();
	}

	//delimiterTestAdaptor
	@ConditionalOnProperty(name = "network.simulator.tcp-message.delimiter.enabled", matchIfMissing = false)
	@Bean(name = "delimiterTestExtractor")
	public DelimiterTestExtractor delimiterTestExtractor() {
		// Registered under a name of its own, distinct from the production delimiter extractor, so
		// both can be present together.
		return new DelimiterTestExtractor();

	}
	
	//tcpLengthTestAdaptor	
	@ConditionalOnProperty(name = "network.simulator.tcp-message.length.enabled", matchIfMissing = false)
	@Bean(name = "tcplengthTestExtractor")
	public TcplengthTestExtractor tcplengthTestExtractor() {
		// Paired with the length-field simulator adaptor through the same simulator property.
		return new TcplengthTestExtractor();

	}
	
	//fixedLengthTestAdaptor	
	@ConditionalOnProperty(name = "network.simulator.tcp-message.fixed-length.enabled", matchIfMissing = false)
	@Bean(name = "fixedlengthTestExtractor")
	public FixedlengthTestExtractor fixedlengthTestExtractor() {
		// Paired with the fixed-length simulator adaptor through the same simulator property.
		return new FixedlengthTestExtractor();

	}
	
}
