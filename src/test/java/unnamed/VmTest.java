package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VmTest {
    @Test
    void smoke() throws Exception {
        String out = new Prog().sigs(new int[] {1, 4}).types(1, 0, 1).main(1)
                .imm(1, 40).imm(2, 2).b(25, 3, 1, 2).print(3, 4)
                .text(4, "Hello").text(1, " world").b(53, 11, 4, 1).show(4).run();
        assertEquals("42\nHello world\n", out);
    }
}
