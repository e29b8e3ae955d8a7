package net.obdefen.myojiWorld;

public class HowToUseTopActivity extends TemplateActivity {
}
