/*
 * Lists every entry of one fixed directory and turns each name into a classpathentry XML line,
 * which main prints one per line. genList builds a single template from the directory's last path
 * segment. For each entry it stores the name under the fileName key and hands the template to
 * substituteAllTokens, which fills each ${key} placeholder from the map.
 */
package mb.fw.net.common.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentClasspathGenerator {
	
	static String genDir ="D:\\demo_agent\\libs\\SPRING_BOOT";

	public static void main(String[] args) throws IOException {
		genList().forEach(str->{
			System.out.println(str);
		});
	}
	
	public static List<String> genList() throws IOException{
		Path path = Paths.get(genDir);		
		// With genDir as set, the last segment is SPRING_BOOT, so an entry a.jar yields
		// path="../../libs/SPRING_BOOT/a.jar".
		String toInspect = "<classpathentry pdName=\"AD\" path=\"../../libs/"+path.getFileName()+"/${fileName}\"/>";
		ArrayList<String> list = new ArrayList<>();
		
		Map<String, String> tokensMap = new HashMap<>();
		
		// Try-with-resources closes the stream. Entries come in no set order, and subdirectories
		// produce lines too.
		try(DirectoryStream<Path> stream = Files.newDirectoryStream(path);){
			stream.forEach(filePath->{
				tokensMap.put("fileName", filePath.getFileName().toString());
				String value = substituteAllTokens(tokensMap, toInspect);
				list.add(value);
			});
		}
		return list;
	}
	
	public static String substituteAllTokens(Map<String, String> tokensMap, String toInspect) {
		String regex = "\\$\\{([^}]+)\\}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(toInspect);
		String result = toInspect;
		// The matcher scans the original template while result is rewritten, so each placeholder
		// found is replaced once, in order; a key missing from the map throws RuntimeException
		// instead of leaving the placeholder.
		while (matcher.find()) {
			String token = matcher.group(); // returns matched substring eg token =
											// ${batch.high.threshold}
			String tokenKey = matcher.group(1); // returns capture for regex group that appears
												// between curly braces eg. tokenKey = batch.high.threshold
			String replacementValue = null;
			if (!tokensMap.containsKey(tokenKey)) {
				throw new RuntimeException("String contained an unsupported token.");
			} else {
				replacementValue = tokensMap.get(tokenKey);
			}
			// Pattern.quote makes $ and the braces literal so replaceFirst hits the first
			// remaining occurrence; the replacement value is still read for $ and backslash group
			// references.
			result = result.replaceFirst(Pattern.quote(token), replacementValue); // final string
		}
		return result;
	}
}
