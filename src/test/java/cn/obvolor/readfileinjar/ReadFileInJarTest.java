package cn.obvolor.readfileinjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReadFileInJarTest {

    @Test
    public void getConfigReturnsTheBundledUserCenterAddress() throws Exception {
        assertEquals("127.0.0.1:8080/-127.0.0.1:8081/", new ReadFileInJar().getConfig());
    }
}
