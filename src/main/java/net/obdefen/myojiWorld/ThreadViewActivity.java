package net.obdefen.myojiWorld;

public class ThreadViewActivity extends TemplateGameMainActivity {
}
