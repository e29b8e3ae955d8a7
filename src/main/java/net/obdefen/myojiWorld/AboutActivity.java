package net.obdefen.myojiWorld;

public class AboutActivity extends TemplateActivity {
}
